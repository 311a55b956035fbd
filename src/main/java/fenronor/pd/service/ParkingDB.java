package fenronor.pd.service;

import fenronor.pd.service.data.ParkingData;

import android.content.Context;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;

/**
 * Keeps up to MAX_PLACES parking spots with per-spot counters. Every enterParking and exitParking
 * call writes the current spot through ParkingData.
 */
public class ParkingDB {
	
	/**
	 * Array indexes: DayOf is 0-6 from Date.getDay (Sunday is 0), LengthOf is the duration bucket
	 * 0-9 chosen in exitParking, and HourOf is 0-23.
	 */
	public class ParkingPlaceData {
		public float PatkingLat;
		public float PatkingLong;
		public int TotalParkingsAtThisSpot;
		public int[] DayOfParkingAtThisSpot;
		public int[] LengthOfParkingAtThisSpot;
		public int[] HourOfParkingAtThisSpot;
		public long CurrentParkingStartTime;
		public int CurrentParkingStartHour;
	}
	
	public class ParkingPlace {
		private ParkingPlaceData data;
		
		public ParkingPlace() {
			data = new ParkingPlaceData();
			data.DayOfParkingAtThisSpot = new int[7];
			for (int i = 0; i < 7; i++)
				data.DayOfParkingAtThisSpot[i] = 0;
			
			data.LengthOfParkingAtThisSpot = new int[10];
			for (int i = 0; i < 10; i++)
				data.LengthOfParkingAtThisSpot[i] = 0;
			
			data.HourOfParkingAtThisSpot = new int[24];
			for (int i = 0; i < 24; i++)
				data.HourOfParkingAtThisSpot[i] = 0;
		}
	}
	
	public final static int MAX_PLACES = 10;
	public int mParkingPlaceCounter;
	public ParkingPlace []mParkingPlaces;
	/**
	 * These two fields are static, so all ParkingDB instances share them, and each constructor
	 * resets them.
	 */
	private static int currentPlaceIndex;
	private static boolean parkingDetected;
	
	private static double earthRadiusMeters = 6371000; // mean Earth radius
	private static double distanceThresholdMeters = 1000;
	private static double millisPerHour = 1000*60*60;
	
	public Context mContext;
	public ParkingData mParkingSavedData;
	
	public ParkingDB(Context context) {
		mContext = context;
		mParkingPlaceCounter = 0;
		currentPlaceIndex = 0;
		parkingDetected = false;
		
		// The counter never passes MAX_PLACES here, and loadSavedData clamps it to MAX_PLACES.
		mParkingPlaces = new ParkingPlace[MAX_PLACES+1];
		mParkingSavedData = new ParkingData();
		
		loadSavedData();
	}
	
	public void enterParking(float lat, float lon) {
		int parkingPlace = -1;
		parkingDetected = true;
		
		// Check if there is already such a parking spot in the DB:
		for (int i = 0; i < mParkingPlaceCounter; i++) {
			float currLat = mParkingPlaces[i].data.PatkingLat;
			float currLon = mParkingPlaces[i].data.PatkingLong;
			
			// convert to radians:
			double latRad = lat/180.0F * Math.PI;
			double currLatRad = currLat/180.0F * Math.PI;
			double lonDiffRad = currLon/180.0F * Math.PI - lon/180.0F * Math.PI;
			
			// Great-circle distance (spherical law of cosines), its cosine clamped so that rounding
			// for the same spot cannot make acos NaN:
			float distance = (float) Math.abs(earthRadiusMeters * (Math.acos(Math.min(1,
					Math.sin(latRad) * Math.sin(currLatRad) + 
					Math.cos(latRad) * Math.cos(currLatRad) * Math.cos(lonDiffRad)))));
			
			// Close enough to a known place?
			if (distance < distanceThresholdMeters) {
				// The first spot within 1000 m wins, not the nearest one. 1000 m / 6371000 m ≈
				// 0.000157 rad, which is about 0.009 degrees of latitude.
				parkingPlace = i;
				break;
			}
		}
		
		if (parkingPlace == -1) {
			// Create a new object:
			float currLat = lat;
			float currLon  = lon;
			
			// see if we need to override a record:
			if (mParkingPlaceCounter >= MAX_PLACES) {
				// Evicts the spot with the fewest parkings. On a tie, the lowest index is kept as
				// the victim.
				int minParkingsAtPlace = mParkingPlaces[0].data.TotalParkingsAtThisSpot;
				int minParkingIndex = 0;
				for (int i = 1; i < MAX_PLACES; i++) {
					if (mParkingPlaces[i].data.TotalParkingsAtThisSpot < minParkingsAtPlace) {
						minParkingsAtPlace = mParkingPlaces[i].data.TotalParkingsAtThisSpot;
						minParkingIndex = i;
					}
				}
				// The reused slot's counters are zeroed because the new spot restarts its count at
				// 1.
				currentPlaceIndex = minParkingIndex;
				int i = currentPlaceIndex;
				for (int j = 0; j < 7; j++)
					mParkingPlaces[i].data.DayOfParkingAtThisSpot[j] = 0;
				for (int j = 0; j < 10; j++)
					mParkingPlaces[i].data.LengthOfParkingAtThisSpot[j] = 0;
				for (int j = 0; j < 24; j++)
					mParkingPlaces[i].data.HourOfParkingAtThisSpot[j] = 0;
				mParkingPlaces[i].data.CurrentParkingStartTime = 0;
				mParkingPlaces[i].data.CurrentParkingStartHour = 0;
			}
			else {
				currentPlaceIndex = mParkingPlaceCounter;
				mParkingPlaces[currentPlaceIndex] = new ParkingPlace();
			}
			
			// current time:
			Calendar c = Calendar.getInstance(); 
			Date time = c.getTime();
			// Local hour 0-23 and weekday 0-6 are used directly as array indexes.
			int hour = time.getHours();  
			int day = time.getDay();
			mParkingPlaces[currentPlaceIndex].data.PatkingLat = currLat;
			mParkingPlaces[currentPlaceIndex].data.PatkingLong = currLon;
			mParkingPlaces[currentPlaceIndex].data.TotalParkingsAtThisSpot = 1;
			mParkingPlaces[currentPlaceIndex].data.CurrentParkingStartHour = hour;
			mParkingPlaces[currentPlaceIndex].data.DayOfParkingAtThisSpot[day] = 1;
			mParkingPlaces[currentPlaceIndex].data.CurrentParkingStartTime = SystemClock.elapsedRealtime();
			// The counter grows up to MAX_PLACES; from there a new spot evicts the least-used one.
			if (mParkingPlaceCounter < MAX_PLACES)
				mParkingPlaceCounter++;
			
			// DO_NOT_WRITE_PARKING_TIME makes saveData store this entry's start hour and start
			// time.
			saveData(DO_NOT_WRITE_PARKING_TIME);
			return;
		}
		
		currentPlaceIndex = parkingPlace;
		
		// current time:
		Calendar c = Calendar.getInstance(); 
		Date time = c.getTime();
		int hour = time.getHours();  
		int day = time.getDay();
		mParkingPlaces[currentPlaceIndex].data.CurrentParkingStartHour = hour;
		mParkingPlaces[currentPlaceIndex].data.TotalParkingsAtThisSpot++;
		mParkingPlaces[currentPlaceIndex].data.DayOfParkingAtThisSpot[day]++;
		mParkingPlaces[currentPlaceIndex].data.CurrentParkingStartTime = SystemClock.elapsedRealtime();
		
		saveData(DO_NOT_WRITE_PARKING_TIME);
	}
	
	public void exitParking() {
		// elapsedRealtime keeps counting through device sleep but restarts at boot.
		long currentTime = SystemClock.elapsedRealtime();
		int hour = Calendar.getInstance().getTime().getHours();
		
		// An exit with no recorded entry changes no counters, and the flag is still cleared.
		if (parkingDetected == false || mParkingPlaceCounter > MAX_PLACES) {
			parkingDetected = false;
			return;
		}
		
		// Hour of parking:
		int startHour = mParkingPlaces[currentPlaceIndex].data.CurrentParkingStartHour;
		// Same day, start 9 and end 11 count hours 9, 10 and 11. Across midnight, start 22 and end
		// 2 count 22, 23, 0, 1 and 2.
		if (startHour <= hour)
			for (int i = startHour; i <= hour; i++)
				mParkingPlaces[currentPlaceIndex].data.HourOfParkingAtThisSpot[i]++;
		else {
			for (int i = startHour; i < 24; i++)
				mParkingPlaces[currentPlaceIndex].data.HourOfParkingAtThisSpot[i]++;
			for (int i = 0; i <= hour; i++)
				mParkingPlaces[currentPlaceIndex].data.HourOfParkingAtThisSpot[i]++;
		}
		
		// Length of parking:
		float difference = (float)((currentTime - 
				mParkingPlaces[currentPlaceIndex].data.CurrentParkingStartTime)/(millisPerHour));
		
		// Buckets hold hours parked with upper bounds included. For example, 1.5 h goes to index
		// 3, 10 h to index 8, and anything over 12 h to index 9.
		int index;
		if (difference <= 0.25)
			index = 0;
		else if (difference > 0.25 && difference <= 0.5)
			index = 1;
		else if (difference > 0.5 && difference <= 1)
			index = 2;
		else if (difference > 1 && difference <= 1.5)
			index = 3;
		else if (difference > 1.5 && difference <= 2)
			index = 4;
		else if (difference > 2 && difference <= 3)
			index = 5;
		else if (difference > 3 && difference <= 5)
			index = 6;
		else if (difference > 5 && difference <= 8)
			index = 7;
		else if (difference > 8 && difference <= 12)
			index = 8;
		else
			index = 9;
		
		mParkingPlaces[currentPlaceIndex].data.LengthOfParkingAtThisSpot[index]++;
		// WRITE_PARKING_TIME leaves the stored start hour and time as they were set on entry.
		saveData(WRITE_PARKING_TIME);
		parkingDetected = false;
	}
	
	/**
	 * The current index and flag are restored only when at least one spot was saved.
	 */
	private void loadSavedData() {
		mParkingSavedData.ReadFromFile();
		
		mParkingPlaceCounter =  mParkingSavedData.getParkingPlaceCounter();
		
		if (mParkingPlaceCounter > 0) {
			// load some data
			if (mParkingPlaceCounter > MAX_PLACES)
				mParkingPlaceCounter = MAX_PLACES;
			
			for (int i = 0; i < mParkingPlaceCounter; i++) {
				mParkingPlaces[i] = new ParkingPlace();
				// getParkingData receives freshly zeroed data, and its return value replaces it.
				mParkingPlaces[i].data = mParkingSavedData.getParkingData(i, mParkingPlaces[i].data);
			}
			
			currentPlaceIndex =  mParkingSavedData.getCurrentParkingIndex();
			parkingDetected =  mParkingSavedData.getParkingDetected();
			
		}
	}
	
	private final static int WRITE_PARKING_TIME = 1;
	private final static int DO_NOT_WRITE_PARKING_TIME = 0;
	
	/**
	 * Only the current spot's record is written. Other spots rely on what ParkingData already
	 * holds.
	 */
	private void saveData(int write) {
		if (write == DO_NOT_WRITE_PARKING_TIME)
			mParkingSavedData.setCurrentParkingStartHour(mParkingPlaces[currentPlaceIndex].data.CurrentParkingStartHour);
		
		if (write == DO_NOT_WRITE_PARKING_TIME)
			mParkingSavedData.setCurrentParkingStartTime(mParkingPlaces[currentPlaceIndex].data.CurrentParkingStartTime);
		
		mParkingSavedData.setCurrentParkingIndex(currentPlaceIndex);
		mParkingSavedData.setParkingPlaceCounter(mParkingPlaceCounter);
		mParkingSavedData.setParkingDetected(parkingDetected);
		
		
		mParkingSavedData.setParkingData(mParkingPlaces[currentPlaceIndex].data, currentPlaceIndex);
		
		mParkingSavedData.SaveToFile();
	}
}
