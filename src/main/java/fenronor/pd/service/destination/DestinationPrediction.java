/*
 * Picks likely parking destinations for a given moment from per-destination parking histograms
 * loaded through DestinationPersistency. Each histogram is read as 168 hour-of-week slots (day *
 * 24 + hour), and each method sums the slot for the current hour and the two after it, wrapping
 * past 167 back to 0. getDayPredictedDestination walks forward hour by hour and collects up to
 * three points. getClosePredictedDestination returns at most one entry, tagged with a code for how
 * it was chosen. getAllPredictedDestinations builds ranked cluster lists, using makeClusters for
 * every list after the sliding-window one.
 */
package fenronor.pd.service.destination;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.persistency.DestinationPersistency;
import fenronor.pd.service.util.ParkingSpot;
import fenronor.pd.service.util.Point;
import fenronor.pd.service.util.PointAndOrig;
import fenronor.pd.service.util.PointAtHour;
import fenronor.pd.service.util.PredictedCluster;

import android.content.Context;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DestinationPrediction {

    /**
     * Lengths in milliseconds: DAY is 86,400,000, MONTH is a flat 30 days and YEAR a flat 365
     * days.
     */
    public static final long DAY = 24*60*60*1000;
    public static final long WEEK = DAY*7;
    public static final long MONTH = DAY*30;
    public static final long YEAR = DAY*365;

	/***
	 * Predicting Destinations using Spliting Threshold
	 * @param today, the Date/Timestamp to predict for (default is current Date)
	 * @param app, Is the Base Activity Context
	 * @return list of PointAtHour (Point and the the hour of prediction)
	 */
	public static List<PointAtHour> getDayPredictedDestination(Timestamp today, Context app)
	{
		
		ArrayList<Point> preservedPList  = new ArrayList<Point>();
		List<Integer> preservedPListOregin  = new ArrayList<Integer> ();
		
		Timestamp nowTS;
		
		// A null timestamp means "now"; otherwise only the millisecond value of the caller's
		// timestamp is copied, so the caller's object is never changed.
		if (today==null){
			 nowTS = new Timestamp(System.currentTimeMillis());;
		}
		else
		{
			 nowTS = new Timestamp(today.getTime());
		}
		
		// The deprecated Date getters work in the default time zone: getDay gives 0..6 and
		// getHours gives 0..23, and both feed the 0..167 hour-of-week index.
		int nowDayOfWeek = nowTS.getDay();
		int nowHour = nowTS.getHours();

		//Predicting for...
		int predictionDelta	= 1; //Every hour!

		// Sorted so that the tie-breaking order and the fallback fill below both favour the
		// destinations with the most recorded parkings overall.
		List<DestinationHistogram> normInIndexes 	= DestinationPersistency.getInstance(app).getDestinationHistogramAll();

		//Reorder destinations from Most to least visited!
		Collections.sort(normInIndexes, new Comparator()
		{
            // Descending by total count; equal totals return 0, and because Collections.sort is
            // stable, those keep the order persistency returned them in.
            public int compare(Object dh1, Object dh2)
            {
                if (((DestinationHistogram) dh1).histogramSum() >  ((DestinationHistogram) dh2).histogramSum()) {
                    return -1;
                }
                else if (((DestinationHistogram) dh1).histogramSum() < ((DestinationHistogram) dh2).histogramSum())
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
        });	
		////Calculating the research parameters
		int splittingFactor = 3;
		int sumTemp = 0;

		for (int i=0; i<normInIndexes.size(); i++) {
			sumTemp += normInIndexes.get(i).histogramSum();
		}

		// Three times the average count per hour of the week, using integer division. For example,
		// a total of 500 gives (500/168)*3 = 2*3 = 6, so a destination's three-hour sum must
		// exceed 6 to count.
		int		splittingThreshold = (sumTemp/(24*7))*splittingFactor;

		// p is the offset in hours from now, from 0 to 24 inclusive; the loop can also end early
		// once three points are held.
		for (int p=0;p<=24;p+=predictionDelta)
		{
		
			if (preservedPList.size()>=3)
				break;
			
			
			//Predictions goes on an hourly basis...
			int nowHourTemp = nowHour+nowDayOfWeek*24+p;
			// For day 2 at 14:00 with p = 0, the window reads slots 62, 63 and 64.
			int nextHour = nowHour+nowDayOfWeek*24+p+1;
			int nextNextHour = nowHour+nowDayOfWeek*24+p+2;

			// One subtraction of 168 is enough, since the largest possible index is 23 + 6*24 + 24
			// + 2 = 193, which becomes 25.
			if (nowHourTemp>167)
				nowHourTemp = nowHourTemp-167-1;
			if (nextHour>167)
				nextHour = nextHour-167-1;
			if (nextNextHour>167)
				nextNextHour = nextNextHour-167-1;


			// Stays 0 unless some destination beats the threshold; the threshold is never
			// negative, so any qualifying sum is at least 1.
			int max = 0;

			//Two destinations may have the same number of parking events for the
			//prediction hours: all of them are collected below.

			for (int i=0; i<normInIndexes.size(); i++) {

				int max3Hour =normInIndexes.get(i).getParkingHistogram()[nowHourTemp]+
				normInIndexes.get(i).getParkingHistogram()[nextHour]+
				normInIndexes.get(i).getParkingHistogram()[nextNextHour];
				// Only sums above the threshold may set the maximum, so destinations with sparse
				// counts in this window are ignored.
				if (max3Hour > splittingThreshold) {
					if (max3Hour>=max) {
						max=max3Hour;	
					}
				}
			}

			// No destination passed the threshold for this window, so nothing is recorded for
			// offset p.
			if (max==0)
			{
				//No Result for this hour, try the next one
				continue;
			}
			else
			{	
				// Gathers every destination whose window sum equals the maximum, in normInIndexes
				// order, so that ties are kept.
				ArrayList<Point> best3  = new ArrayList<Point>();
				
				for (int i=0; i<normInIndexes.size(); i++) {
					int max3Hour =normInIndexes.get(i).getParkingHistogram()[nowHourTemp] 
				              + normInIndexes.get(i).getParkingHistogram()[nextHour]
				                  + normInIndexes.get(i).getParkingHistogram()[nextNextHour];
					if (max3Hour > splittingThreshold) {
						if (max3Hour==max) {
							best3.add(new Point(normInIndexes.get(i).getLat(), normInIndexes.get(i).getLon()));
						}
					}
				}
				// With several tied points, they are ordered through sortPointsByIndex and added
				// until the list holds three, skipping coordinates already taken at an earlier
				// offset.
				if (best3.size()>1)
				{
					
					//apply splitting....
					best3 = sortPointsByIndex(normInIndexes, best3);
					for (int k=0; k< best3.size() && preservedPList.size()<3; k++) 
					{
						//Dont input Duplicates
						if (!containsPoint(preservedPList, best3.get(k))){
							preservedPList.add(best3.get(k));
							// The origin list runs parallel to preservedPList, entry for entry,
							// and records the hour offset that produced each point.
							preservedPListOregin.add(p);
						}
					}
				}
				else
				{
					// best3 cannot be empty after max > 0, because the destination that set max
					// also passes both tests here.
					if (best3.size()!=0){ //It must contain 1 (its been tested 
										 //for before above)
						//Dont input Duplicates
						if (!containsPoint(preservedPList, best3.get(0))){
							preservedPList.add(best3.get(0));
							preservedPListOregin.add(p);
						}
					}
				}
			}
		}
		
		// If the hourly search found fewer than three points, the list is topped up with the
		// most-visited destinations overall that are not already in it.
		if (preservedPList.size()<3)
		{
			for (int i=0; i<normInIndexes.size() && preservedPList.size()<3; i++) 
			{
				Point tempPoint = new Point(normInIndexes.get(i).getLat(), normInIndexes.get(i).getLon());
				if (!containsPoint(preservedPList, tempPoint)){
					preservedPList.add(tempPoint);
					// -1 marks a point that came from the overall ranking rather than from any
					// hour window.
					preservedPListOregin.add(-1);
				}
			}
		}		
		
	
		
		// Pairs each point with its origin by index; both lists grow together, so their sizes
		// always match.
		List<PointAtHour> returnValue = new ArrayList<PointAtHour>();
		
		for (int i=0; i<preservedPList.size(); i++) 
		{
			PointAtHour pHour = new PointAtHour(preservedPList.get(i), preservedPListOregin.get(i));
			returnValue.add(pHour);
		}
		return returnValue;
	}

	
	/***
	 * Predicting Destinations Close to you. this method returns a list of 
	 * destinations and the destination window if any. 
	 * @param today, the Date/Timestamp to predict for (default is current Date)
	 * @param app, Is the Base "is" Activity Context
	 * @return list of PointAndOrig (Point in the first member and the destination window on the origin second pointer)<br>
	 * DestinationWindow can have values like:<br>
	 * -1 if there is no prediction for the coming hours and the week-day destination is used<br>
	 * -2 if its a week-day and last visit is too far away <br>
	 * -3 if several destinations tie; the second point is the next one of them<br>
	 * else 0 for a single recent destination
	 */
	public static List<PointAndOrig> getClosePredictedDestination(Timestamp today, Context app)
	{
		
		// Every path below adds at most one entry, so the result holds zero or one PointAndOrig.
		List<PointAndOrig>  returnList  = new ArrayList<PointAndOrig>();
		List<PredictedCluster> clusters = new ArrayList<PredictedCluster>();
		
		Timestamp nowTS;
		
		if (today==null){
			 nowTS = new Timestamp(System.currentTimeMillis());;
		}
		else
		{
			 nowTS = new Timestamp(today.getTime());
		}
		
		int nowDayOfWeek = nowTS.getDay();
		int nowHour = nowTS.getHours();

		// Two lists are loaded: normInIndexes drives the three-hour prediction, and
		// normInIndexesWD supplies the week-day fallback.
		DestinationPersistency persistency = DestinationPersistency.getInstance(app);
		List<DestinationHistogram> normInIndexes 	= persistency.getDestinationHistogramAll();
		List<DestinationHistogram> normInIndexesWD 	= persistency.getDestinationHistogramWeekDays();

		
		//Reorder destinations from Most to least visited!
		Collections.sort(normInIndexes, new Comparator()
		{
            public int compare(Object dh1, Object dh2)
            {
                if (((DestinationHistogram) dh1).histogramSum() >  ((DestinationHistogram) dh2).histogramSum()) {
                    return -1;
                }
                else if (((DestinationHistogram) dh1).histogramSum() < ((DestinationHistogram) dh2).histogramSum())
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
        });	

		
		// When the logcat debug bit is set in MobilityService.mDebugMode, logs the sizes of both
		// lists.
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) {
			Log.i(decodeString(encodedBytes[16], encodedBytes[12], -encodedBytes[69]), decodeString(encodedBytes[23], encodedBytes[13], 65)+normInIndexes.size()+decodeString(-encodedBytes[63], encodedBytes[30], encodedBytes[12])+normInIndexesWD.size());
		}
	
		
		////Calculating the research parameters
		int 	sumTemp 	= 0;

		for (int i=0; i<normInIndexes.size(); i++) {
			sumTemp += normInIndexes.get(i).histogramSum();
		}

		
		// Same hour-of-week window as the daily method, with no offset; for day 6 at 23:00 the
		// window is slots 167, 0 and 1.
		int nowHourTemp = nowHour+nowDayOfWeek*24; 
		int nextHour = nowHour+nowDayOfWeek*24+1;
		int nextNextHour = nowHour+nowDayOfWeek*24+2;
		
		if (nowHourTemp>167)
			nowHourTemp = nowHourTemp-167-1;
		if (nextHour>167)
			nextHour = nextHour-167-1;
		if (nextNextHour>167)
			nextNextHour = nextNextHour-167-1;


		//Hour window for the week-day ordering
		final int fromhour = nowHour;// actual Hour
		// The window end wraps past midnight: at 22:00 it is |22-22| = 0, at 23:00 it is 1, and
		// otherwise it is nowHour + 2.
		final int toHour = nowHour+2>23 ? Math.abs(22-nowHour) : nowHour+2; 

		int max = 0;

		////////////////////////////////////////////////////////////////////////////////
		////Order week-day destinations by visits in the hour window
		////////////////////////////////////////////////////////////////////////////////
		if (nowDayOfWeek>=0 && nowDayOfWeek<=4)
		{
			// Only for days 0 to 4 is the week-day list ordered by visits from fromhour to toHour;
			// every later read of that list is guarded by the same day test.
			Collections.sort(normInIndexesWD, new Comparator()
			{
	            public int compare(Object dh1, Object dh2)
	            {
	                if (((DestinationHistogram) dh1).histogramWeekDaySum(fromhour, toHour) >  ((DestinationHistogram) dh2).histogramWeekDaySum(fromhour, toHour) ) {
	                    return -1;
	                }
	                else if (((DestinationHistogram) dh1).histogramWeekDaySum(fromhour, toHour) 
	                							< ((DestinationHistogram) dh2).histogramWeekDaySum(fromhour, toHour) ) 
	                {
	                    return 1;
	                }
	                else
	                {
	                    return 0;
	                }
	            }
	        });	
		}	

			// Unlike the daily method there is no threshold, and >= with a start of 0 means max
			// ends as the largest window sum, possibly 0.
			for (int i=0; i<normInIndexes.size(); i++) 
			{
				int max3Hour =normInIndexes.get(i).getParkingHistogram()[nowHourTemp]+
				normInIndexes.get(i).getParkingHistogram()[nextHour]+
				normInIndexes.get(i).getParkingHistogram()[nextNextHour];
				
				if (max3Hour >= max) 
				{
					max=max3Hour;	
				}
			}

			//Empty Prediction for this hour
			if (max==0)
			{
				//Check Week-day data
				if (normInIndexesWD.size()>0 && nowDayOfWeek>=0 && nowDayOfWeek<=4)
				{
					// With no parkings in the window, the top week-day destination is used, tagged
					// -1 and carrying its total count; on other days the list stays empty.
					returnList.add(new PointAndOrig(new Point(normInIndexesWD.get(0).getLat(), normInIndexesWD.get(0).getLon()), -1, normInIndexesWD.get(0).histogramSum(),null));
				}
				return returnList;
			}
			else
			{	
				// Each tied destination is kept with its most recent parking time, so the age
				// check below can read it.
				ArrayList<ParkingSpot> best3  = new ArrayList<ParkingSpot>();
				
				for (int i=0; i<normInIndexes.size(); i++) 
				{
					int max3Hour =normInIndexes.get(i).getParkingHistogram()[nowHourTemp] 
				              +	normInIndexes.get(i).getParkingHistogram()[nextHour]
				                  + normInIndexes.get(i).getParkingHistogram()[nextNextHour];
					if (max3Hour == max) 
					{
						best3.add(new ParkingSpot(new Point(normInIndexes.get(i).getLat(), normInIndexes.get(i).getLon()), normInIndexes.get(i).getRecentParkingEvent()));
					}
				}
				// When two or more destinations tie, their order comes from sortSpotsByIndex, and
				// the first entry's age decides between the -2 and -3 results.
				if (best3.size()>1)
				{	
					
					//apply splitting....
					best3 = sortSpotsByIndex(normInIndexes, best3);

					// 30 days is 2,592,000,000 ms, which is more than an int can hold, so the long
					// literal 1000L keeps the product from overflowing.
					long monthInMilis = 1000L*60*60*24*30;
					
					// Age is measured against the current clock, even when a different today was
					// passed in.
					Timestamp recentPointToCompare = new Timestamp(System.currentTimeMillis());
				
					
					long timeDiff = recentPointToCompare.getTime()-best3.get(0).recentParking.getTime(); 
							
					// If the leading tied spot was last used more than 30 days ago, it is only
					// reported as the second point of a week-day fallback.
					if (timeDiff > monthInMilis)
					{
						if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0){	
						Log.i(decodeString(encodedBytes[16], encodedBytes[12], -encodedBytes[69]), decodeString(25, -encodedBytes[55], encodedBytes[16]+1)+best3.get(0).point.getLat()+decodeString(53, -encodedBytes[27], encodedBytes[12])+best3.get(0).point.getLon()+decodeString(encodedBytes[12], -encodedBytes[27], encodedBytes[12])+best3.get(0).recentParking.toString());
						Log.i(decodeString(encodedBytes[16], encodedBytes[12], -encodedBytes[69]), decodeString(101, -encodedBytes[55], encodedBytes[16]+1)+recentPointToCompare.toString()+decodeString(47, encodedBytes[23], encodedBytes[12])+timeDiff);
						}
						
						//Check Week-day data
						if (normInIndexesWD.size()>0 && nowDayOfWeek>=0 && nowDayOfWeek<=4)
						{
							// -2 carries the top week-day destination and its total, with the
							// stale predicted spot as the second point.
							returnList.add(new PointAndOrig(new Point(normInIndexesWD.get(0).getLat(), normInIndexesWD.get(0).getLon()), -2, normInIndexesWD.get(0).histogramSum(),best3.get(0).point));
						}
						
					}
					else
					{
						// -3 reports the first tied spot, with the second tied spot as the
						// alternative and the shared window sum as the value.
						returnList.add(new PointAndOrig(best3.get(0).point, -3,max, best3.get(1).point));

					}
					
				}
				else if (best3.size()==1)
				{
					// Single-winner case: the same 30-day age rule decides between the -2 fallback
					// and a plain result.
					long monthInMilis = 1000L*60*60*24*30;
					
					Timestamp recentPointToCompare = new Timestamp(System.currentTimeMillis());
				
					
					long timeDiff = recentPointToCompare.getTime()-best3.get(0).recentParking.getTime(); 
							
					if (timeDiff > monthInMilis)
					{
						//Check Week-day data
						if (normInIndexesWD.size()>0 && nowDayOfWeek>=0 && nowDayOfWeek<=4)
						{
							returnList.add(new PointAndOrig(new Point(normInIndexesWD.get(0).getLat(), normInIndexesWD.get(0).getLon()), -2, normInIndexesWD.get(0).histogramSum(),best3.get(0).point));
						}
						// Returns with an empty list when the winner is stale and the day is
						// outside 0 to 4.
						return returnList;
					}
					else
					{
						// 0 marks one fresh destination that clearly leads for the next three
						// hours, with its window sum as the value.
						returnList.add(new PointAndOrig(best3.get(0).point, 0,max,null));
					}
				}
				return returnList;
			}
	}

	/**
	 * Returns up to six sliding-window clusters (type 1), then up to six overall clusters (type 6)
	 * on days outside 0 to 4, or up to six clusters for each of types 2 to 6 on days 0 to 4, for
	 * at most 36 entries in total.
	 */
	public static List<PredictedCluster> getAllPredictedDestinations(Timestamp today, Context app)
	{
		
	List<PredictedCluster> returnList = new ArrayList<PredictedCluster>();
		
		Timestamp nowTS;
		
		if (today==null){
			 nowTS = new Timestamp(System.currentTimeMillis());;
		}
		else
		{
			 nowTS = new Timestamp(today.getTime());
		}
		
		int nowDayOfWeek = nowTS.getDay();
		int nowHour = nowTS.getHours();

		DestinationPersistency persistency = DestinationPersistency.getInstance(app);
		List<DestinationHistogram> normInIndexes 	= persistency.getDestinationHistogramAll();
		// Each of these lists is sorted below by its own key, and each ordering then becomes one
		// group of clusters.
		List<DestinationHistogram> slideTW			= persistency.getDestinationHistogramAll();
		List<DestinationHistogram> normInIndexesWD 	= persistency.getDestinationHistogramWeekDays();
		List<DestinationHistogram> normInIndexesWD2 = persistency.getDestinationHistogramWeekDays();
		List<DestinationHistogram> normInIndexesWD3 = persistency.getDestinationHistogramWeekDays();
		List<DestinationHistogram> normInIndexesWD4 = persistency.getDestinationHistogramWeekDays();
		
		
		//Reorder destinations from Most to least visited!
		Collections.sort(normInIndexes, new Comparator()
		{
            public int compare(Object dh1, Object dh2)
            {
                if (((DestinationHistogram) dh1).histogramSum() >  ((DestinationHistogram) dh2).histogramSum()) {
                    return -1;
                }
                else if (((DestinationHistogram) dh1).histogramSum() < ((DestinationHistogram) dh2).histogramSum())
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
        });	

		
		// At midnight the hour before is taken as 23.
		final int lowerHour = nowHour-1 < 0 ? 23 : nowHour-1; 
		
		// Same wrap as in getClosePredictedDestination: 22:00 gives 0 and 23:00 gives 1.
		final int toHour = nowHour+2>23 ? Math.abs(22-nowHour) : nowHour+2; 
		
		////////////////////////////////////////////////////////////////////////////////
		////Order week-day destinations by visits (overall, morning, afternoon, hour window)
		////////////////////////////////////////////////////////////////////////////////
		if (nowDayOfWeek>=0 && nowDayOfWeek<=4)
		{
			Collections.sort(normInIndexesWD, new Comparator()
			{
	            public int compare(Object dh1, Object dh2)
	            {
	                if (((DestinationHistogram) dh1).histogramSum() >  ((DestinationHistogram) dh2).histogramSum() ) {
	                    return -1;
	                }
	                else if (((DestinationHistogram) dh1).histogramSum()
	                							< ((DestinationHistogram) dh2).histogramSum() ) 
	                {
	                    return 1;
	                }
	                else
	                {
	                    return 0;
	                }
	            }
	        });	
			
			// Ranks week-day destinations by hours 5 to 11 (cluster type 3).
			Collections.sort(normInIndexesWD2, new Comparator()
			{
	            public int compare(Object dh1, Object dh2)
	            {
	                if (((DestinationHistogram) dh1).histogramWeekDaySum(5, 11) >  ((DestinationHistogram) dh2).histogramWeekDaySum(5, 11) ) {
	                    return -1;
	                }
	                else if (((DestinationHistogram) dh1).histogramWeekDaySum(5, 11) 
	                							< ((DestinationHistogram) dh2).histogramWeekDaySum(5, 11) ) 
	                {
	                    return 1;
	                }
	                else
	                {
	                    return 0;
	                }
	            }
	        });
			
			// Ranks week-day destinations by hours 12 to 23 (cluster type 4).
			Collections.sort(normInIndexesWD3, new Comparator()
			{
	            public int compare(Object dh1, Object dh2)
	            {
	                if (((DestinationHistogram) dh1).histogramWeekDaySum(12, 23) >  ((DestinationHistogram) dh2).histogramWeekDaySum(12, 23) ) {
	                    return -1;
	                }
	                else if (((DestinationHistogram) dh1).histogramWeekDaySum(12, 23) 
	                							< ((DestinationHistogram) dh2).histogramWeekDaySum(12, 23) ) 
	                {
	                    return 1;
	                }
	                else
	                {
	                    return 0;
	                }
	            }
	        });	
			
			// Ranks week-day destinations by the hour window from lowerHour to toHour (cluster
			// type 2).
			Collections.sort(normInIndexesWD4, new Comparator()
			{
	            public int compare(Object dh1, Object dh2)
	            {
	                if (((DestinationHistogram) dh1).histogramWeekDaySum(lowerHour, toHour) >  ((DestinationHistogram) dh2).histogramWeekDaySum(lowerHour, toHour) ) {
	                    return -1;
	                }
	                else if (((DestinationHistogram) dh1).histogramWeekDaySum(lowerHour, toHour) 
	                							< ((DestinationHistogram) dh2).histogramWeekDaySum(lowerHour, toHour) ) 
	                {
	                    return 1;
	                }
	                else
	                {
	                    return 0;
	                }
	            }
	        });	
			
			
			
		}
		
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) {
			Log.i(decodeString(encodedBytes[16], encodedBytes[12], -encodedBytes[69]), decodeString(encodedBytes[23], encodedBytes[13], 65)+normInIndexes.size()+decodeString(-encodedBytes[63], encodedBytes[30], encodedBytes[12])+normInIndexesWD.size());
		}
	
		
		////Calculating the research parameters
		int 	sumTemp 	= 0;

		for (int i=0; i<normInIndexes.size(); i++) {
			sumTemp += normInIndexes.get(i).histogramSum();
		}

		//Hours of the week from one hour before now to two hours after now
		int fromWeekHour = nowHour+nowDayOfWeek*24-1;
		if (fromWeekHour>167)
			fromWeekHour = fromWeekHour-167-1;
		// The lower end wraps too, so Sunday at 00:00 gives 167.
		if (fromWeekHour<0)
			fromWeekHour = 167;
		// The upper bound wraps at the end of the week: day 6 at 22:00 gives 22 + 144 + 2 = 168,
		// which becomes 0.
		int toWeekHour = nowHour+nowDayOfWeek*24+2;
		if (toWeekHour>167)
			toWeekHour = toWeekHour-167-1;

		// Final copies so that the comparator below can read the window bounds.
		final int slideFrom = fromWeekHour;
		final int slideTo = toWeekHour;

		//Reorder destinations by visits in the sliding time window
		Collections.sort(slideTW, new Comparator()
		{
            public int compare(Object dh1, Object dh2)
            {
                if (((DestinationHistogram) dh1).histogramSum(slideFrom, slideTo) >  ((DestinationHistogram) dh2).histogramSum(slideFrom, slideTo)) {
                    return -1;
                }
                else if (((DestinationHistogram) dh1).histogramSum(slideFrom, slideTo) < ((DestinationHistogram) dh2).histogramSum(slideFrom, slideTo))
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
        });
		
		// Takes the top six destinations of the sliding window, or fewer if the list is shorter.
		for (int k=0;k<Math.min(slideTW.size(), 6); k++)
		{
			DestinationHistogram dist = slideTW.get(k);
			
			boolean isValid = false;
			// Despite its name, this value is 30 days in milliseconds.
			long oneWeekInMilis = 1000L*60*60*24*30;
			
			Timestamp recentPointToCompare = new Timestamp(System.currentTimeMillis());
		
			
			long timeDiff = recentPointToCompare.getTime()-dist.getRecentParkingEvent().getTime(); 
					
			// Destinations parked at within the last 30 days are valid, and the cluster stores the
			// negation as its flag.
			if (timeDiff <= oneWeekInMilis)
			{
				isValid=true;
			}
			
			int values = dist.histogramSum(slideFrom, slideTo);
		
			// Type 1 marks a sliding-window cluster; its value is the count inside that window.
			returnList.add(new PredictedCluster(new Point(dist.getLat(), dist.getLon()), values,1,!isValid,dist.getRecentParkingEvent(),dist.getAddress()));
		
		}
		
		/////////////////////////////////////////////////////////////////////////////
		///Calculating Most visited places
		/////////////////////////////////////////////////////////////////////////////
		
		//On weekends only the overall list is used
		if (nowDayOfWeek<0 || nowDayOfWeek>4){
			
			// Only the overall ranking is added here; the hour-window arguments are passed as 0
			// and are not read for type 6.
			ArrayList<PredictedCluster> absoluteList1  = new ArrayList<PredictedCluster>();
			
			absoluteList1.addAll(makeClusters(normInIndexes, 6, 0, 0));
			
			returnList.addAll(absoluteList1);
			
		}
		else
		{
			// Groups are appended in a fixed order, types 2, 3, 4, 5 and then 6, each taken from
			// the list sorted for it.
			ArrayList<PredictedCluster> absoluteList2  = new ArrayList<PredictedCluster>();
			
			absoluteList2.addAll(makeClusters(normInIndexesWD4, 2, lowerHour, toHour));
			absoluteList2.addAll(makeClusters(normInIndexesWD2, 3, lowerHour, toHour));
			absoluteList2.addAll(makeClusters(normInIndexesWD3, 4, lowerHour, toHour));
			absoluteList2.addAll(makeClusters(normInIndexesWD, 5, lowerHour, toHour));
			absoluteList2.addAll(makeClusters(normInIndexes, 6, lowerHour, toHour));
			
			returnList.addAll(absoluteList2);
		}
		
		return returnList;
	}
    
    
    /**
     * Turns the first six histograms of an already ordered list into clusters of the given type;
     * the value for each cluster comes from the sum that matches that type.
     */
    private static ArrayList<PredictedCluster> makeClusters(List<DestinationHistogram> distList,int clusterType, int fromH, int toH)
    {
    	
    	ArrayList<PredictedCluster> returnList = new ArrayList<PredictedCluster>();
 		
 		// An empty list yields an empty result, but the debug log below still runs.
 		if (distList.size()>0)
		{
 			
			for (int k=0;k<Math.min(distList.size(), 6); k++)
			{
				DestinationHistogram dist = distList.get(k);
				
				boolean isValid = false;
				long oneWeekInMilis = 1000L*60*60*24*30;
				
				Timestamp recentPointToCompare = new Timestamp(System.currentTimeMillis());
			
				
				long timeDiff = recentPointToCompare.getTime()-dist.getRecentParkingEvent().getTime(); 
						
				if (timeDiff <= oneWeekInMilis)
				{
					isValid=true;
				}
				int values = 0;
				// The type only chooses which sum becomes the value; the ranking comes from how
				// the caller sorted distList.
				switch (clusterType)
				{
					case 2: // Within the given hour window
						values = dist.histogramWeekDaySum(fromH, toH);
						break;
					case 3: // Between 5 and 11
						values = dist.histogramWeekDaySum(5, 11);
						break;
					case 4: // Between 12 and 23
						values = dist.histogramWeekDaySum(12, 23);
						break;
					// Types 5 and 6 both use the full histogram sum; they differ only in which
					// list, week-day or overall, the caller passes in.
					case 5: // On week days
						values = dist.histogramSum();
						break;
					default: // Overall aka All
						values = dist.histogramSum();
						break;
				}
				
				returnList.add(new PredictedCluster(new Point(dist.getLat(), dist.getLon()), values,clusterType,!isValid,dist.getRecentParkingEvent(),dist.getAddress()));
			
			}
		}
		// Logs the list size and the cluster type when the logcat debug bit is set.
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT)>0) {
			Log.i(decodeString(encodedBytes[16], encodedBytes[12], -encodedBytes[69]), decodeString(63, encodedBytes[92], 72)+distList.size()+decodeString(89, -encodedBytes[27], encodedBytes[12])+clusterType);
		}
		return returnList;
    }
    
    
	///Checks if this point's been previously input to the result list
	private static boolean containsPoint(ArrayList<Point> preservedPList, Point poin){
		
		// Linear scan that matches on exact double equality of latitude and longitude, so nearly
		// equal coordinates count as different points.
		for (int k=0; k< preservedPList.size(); k++) {
			Point t = preservedPList.get(k);
			if ((t.getLat()==poin.getLat()) && (t.getLon()==poin.getLon()))
			{
				///Found a duplicate
				return true;
			}
		}
		return false;	
	}
	
	/**
	 * Returns the first position in dl whose coordinates exactly equal the spot's point, or -1 if
	 * none match.
	 */
	private static int indexOfSpot(List<DestinationHistogram> dl, ParkingSpot p) {
		for (int i=0; i<dl.size(); i++) 
		{
			DestinationHistogram temp = dl.get(i);
			if ((temp.getLat()==p.point.getLat()) && (temp.getLon()==p.point.getLon()))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Same lookup as indexOfSpot, but for a bare Point.
	 */
	private static int indexOfPoint(List<DestinationHistogram> dl, Point p) {
		for (int i=0; i<dl.size(); i++) 
		{
			DestinationHistogram temp = dl.get(i);
			if ((temp.getLat()==p.getLat()) && (temp.getLon()==p.getLon()))
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Modifies best3 in place and returns that same list; the inner loop compares neighbours j2-1
	 * and j2 for j2 from 1 to size-2.
	 */
	private static ArrayList<ParkingSpot> sortSpotsByIndex(List<DestinationHistogram> normInIndexes, ArrayList<ParkingSpot> best3) {
		for (int j = 0; j < best3.size(); j++) 
		{
			for (int j2 = 1; j2 < best3.size()-1; j2++) {

				if ((indexOfSpot(normInIndexes, best3.get(j2-1))>  indexOfSpot(normInIndexes,best3.get(j2))))
				{
					ParkingSpot spot = best3.get(j2-1);
					best3.add(j2-1, best3.get(j2));
					best3.add(j2, spot);
				}
			}
		}	
		return best3;
	}
	
	/**
	 * Point version of sortSpotsByIndex, used by getDayPredictedDestination for tied points.
	 */
	private static ArrayList<Point> sortPointsByIndex(List<DestinationHistogram> normInIndexes, ArrayList<Point> best3) {
		for (int j = 0; j < best3.size(); j++) 
		{
			for (int j2 = 1; j2 < best3.size()-1; j2++) {

				if ((indexOfPoint(normInIndexes, best3.get(j2-1))>  indexOfPoint(normInIndexes,best3.get(j2))))
				{
					Point spot = best3.get(j2-1);
					best3.add(j2-1, best3.get(j2));
					best3.add(j2, spot);
				}
			}
		}	
		return best3;
	}

    /**
     * Byte table read by decodeString to build the log tag and the log message texts.
     */
    private static final byte[] encodedBytes = new byte[]{22, -6, 50, 114, -6, -1, -80, 78, -4, -9, -69, 77, 0, 7, -62, -27, 83, 4, -10, -12, -44, -27, 32, 13, 0, -12, 4, -14, 18, -12, 5, -2, -31, 33, -14, -2, 4, -7, 16, -12, 5, -2, 0, 9, 0, -85, 82, -11, 16, -22, -44, -27, 43, 34, -2, -8, -46, -27, 67, 0, 6, 7, -20, -40, -27, 86, -19, -1, 5, -36, 32, 9, 0, -85, 82, -11, 16, -22, -44, -27, -6, -1, -80, 78, -4, -9, -69, 43, 20, 18, -59, -27, 10, -1, -37, 32, 9, 0, -85, 82, -11, 16, -22, -44, -27, 83, -12, 3, -9, -44, -27};

    // Builds a string from the encoded byte table: each next char is the previous one plus the table byte plus one
    private static String decodeString(int byteLengthAdjustment, int encodedByteIndex, int charCorrectionValue) {
        // The output length is 21 minus the second argument, and the table is read starting at
        // position 105 minus the first argument.
        int length = 21 - encodedByteIndex;
        int byteIndex = 105 - byteLengthAdjustment;
        int value = charCorrectionValue + 32;
        byte[] decoded = new byte[length];

        // The first character is the third argument plus 32; the loop returns once length
        // characters are written, so it stops without a loop condition.
        for (int i = 0; ; i++)
        {
            decoded[i] = (byte) value;
            if (i == length - 1) {
                return new String(decoded, 0);
            }
            value = value + encodedBytes[byteIndex] + 1;
            byteIndex++;
        }
    }
	
}
