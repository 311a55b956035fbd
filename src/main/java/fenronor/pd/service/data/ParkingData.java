/*
 * Stores parking statistics as string entries in a java.util.Properties and persists them to a
 * file under external storage. Single values such as the place counter, the current start time,
 * hour and index, and the detection flag each have their own key. Per-place records from
 * ParkingDB.ParkingPlaceData use keys formed from a base name plus the place index, and their day,
 * length and hour arrays add a separator and an element index. Every key name, the file path and
 * the charset are produced at run time by decodeString, and the getters must pass the same
 * arguments as the matching setters to reach the same entry.
 */
package fenronor.pd.service.data;

import fenronor.pd.service.ParkingDB;

import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Properties;

public class ParkingData {
	
	/**
	 * Each ParkingData has its own properties, filled only by loadFromString, ReadFromFile or the
	 * setters.
	 */
	private Properties properties = new Properties();
	/**
	 * Resolved once, when the object is created, against the external storage root that
	 * Environment reports at that moment.
	 */
	private File dataDir = new File(Environment.getExternalStorageDirectory() +  decodeString(-cipherTable[2], cipherTable[35], 294));

//  Parking data
	public static final String PARKING_PLACE_NUMBER							= "Number";
	public static final String PARKING_PLACE_LAT							= "Lat";
	public static final String PARKING_PLACE_LONG							= "Long";
	public static final String PARKING_PLACE_TOTAL							= "TotalParkingsAtThisSpot";
	public static final String PARKING_PLACE_DAY							= "DayOfParkingAtThisSpot";
	public static final String PARKING_PLACE_LENGTH							= "LengthOfParkingAtThisSpot";
	public static final String PARKING_PLACE_HOURS							= "HourOfParkingAtThisSpot";
	public static final String PARKING_COUNTER								= "ParkingPlaceCounter";
	public static final String PARKING_CURRENT_START_TIME					= "CurrentParkingStartTime";
	public static final String PARKING_CURRENT_START_HOUR					= "CurrentParkingStartHour";
	public static final String PARKING_CURRENT_INDEX						= "CurrentParkingIndex";
	public static final String PARKING_DETECTED								= "ParkingDetected";
	
	/**
	 * Entries serve both as decode steps and as arguments to decodeString calls throughout the
	 * class, so changing one entry can change many keys and paths together.
	 */
	private static final byte[] cipherTable = {86, 65, -48, -125, -20, 2, 26, -4, 35, -10, -10, 14, 9, 2, 14, -5, 57, -44, 39, -13, 6,
			-3, 39, -22, 8, 2, 28, -28, 8, 14, 15, -14, -12, 28, -43, 10, 7, 20, -2, 1, 43, -10, -10, 14, 9,
			2, 14, 27, -26, 26, -10, 5, 39, -14, 3, 15, -43, 10, 7, 20, -2, 1, 43, -10, -10, 14, 9, 2, 14,
			37, -30, 17, 6, -12, -43, 10, 7, 20, -2, 1, 43, -10, -10, 14, 9, 2, 14, 27, -26, 26, -10, 5,
			51, -32, 1, 10, 3, 8, 7, 7, -32, 15, 18, 4, -6, -14, -12, -32, 1, 10, 42, -16, 29, -10, -10,
			14, 9, 2, 14, 45, -44, 39, -13, 6, -3, 39, -22, 8, 2, 8, 21, 32, -4, -18, -2, 14, -6, 19,
			32, -16, 29, -10, -10, 14, 9, 2, 14, 45, -44, 39, -13, 6, -3, 39, -22, 8, 2, 28, -10, -10, 14, 9, 2,
			14, 42, -26, -8, 22, 9, -10, 22, 8, -22, -17, 49, -16, 29, -10, -10, 14, 9, 2, 14, 45, -44,
			39, -13, 6, -3, 39, -22, 8, 2, 28, -28, 8, 14, -18, -2, 14, -6, 19, 32, -16, 29, -10, -10,
			14, 9, 2, 14, 45, -44, 39, -13, 6, -3, 39, -22, 8, 2, -26, -10, -10, 14, 9, 2, 14, 42,
			-22, -12, 26, 58, -63, 3, 11, -20, 2, 26, -4, 35, -10, -10, 14, 9, 2, 14, -5, 57, -44,
			39, -13, 6, -3, 39, -22, 8, 2, -43, 10, 7, 20, -2, 1, 43, -10, -10, 14, 9, 2, 14, 27,
			-26, 26, -10, 5, 51, -32, 1, 10, 26, -10, -10, 14, 9, 2, 14, 30, -21, 18, 5, 5, 41,
			-37, 1, 14, 1, 22, -6, -43, -6, 20, 1, -1, 15, 63, -61, 21, -6, 3, 20, 13, 5, 61,
			-32, 1, 10, 42, -16, 29, -10, -10, 14, 9, 2, 14, 45, -44, 39, -13, 6, -3, 39, -22,
			8, 2, 28, -43, 10, 7, 20, -2, 1, 43, -10, -10, 14, 9, 2, 14, 27, -26, 26, -10, 5,
			39, -14, 3, 15, 13, -22, -17, 49, -16, 29, -10, -10, 14, 9, 2, 14, 45, -44, 39,
			-13, 6, -3, 39, -22, 8, 2};

	public int getParkingPlaceCounter() {
		// The default is itself a decoded string that must parse as an int, and it is also used as
		// the default in getCurrentParkingIndex and getParkingDetected.
		return Integer.valueOf(properties.getProperty(decodeString(cipherTable[30], cipherTable[36], 276),
				decodeString((byte)47, (byte)(-1 + cipherTable[6]), cipherTable[167])));
	}

	public void setParkingPlaceCounter(int odometer) {
		properties.setProperty(decodeString(cipherTable[30], cipherTable[36], 276),
				Integer.toString(odometer));
	}

	public long getCurrentParkingStartTime() {
		// No default: if the key was never set, Long.valueOf(null) throws NumberFormatException.
		return Long.valueOf(properties.getProperty(decodeString(cipherTable[26], cipherTable[54],
				cipherTable[112])));
	}

	public void setCurrentParkingStartTime(long time) {
		properties.setProperty(decodeString(cipherTable[26], cipherTable[54], cipherTable[112]),
				Long.toString(time));
	}

	public int getCurrentParkingStartHour() {
		// The key arguments match setCurrentParkingStartHour, which is what lets the two methods
		// reach the same entry.
		return Integer.valueOf(properties.getProperty(decodeString(cipherTable[26], cipherTable[54],
				69),
				decodeString(cipherTable[92] - 1, cipherTable[130], 91)));
	}

	public void setCurrentParkingStartHour(int odometer) {
		properties.setProperty(decodeString(cipherTable[26], cipherTable[54],
				69),
				Integer.toString(odometer));
	}

	public int getCurrentParkingIndex() {
		return Integer.valueOf(properties.getProperty(decodeString(cipherTable[26], cipherTable[36],
				cipherTable[92]), decodeString((byte)47, (byte)(-1 + cipherTable[6]),
						cipherTable[167])));
	}

	public void setCurrentParkingIndex(int odometer) {
		properties.setProperty(decodeString(cipherTable[26], cipherTable[36],
				cipherTable[92]), Integer.toString(odometer));
	}

	public boolean getParkingDetected() {
		// Boolean.valueOf gives true only for the text "true", ignoring case, so any other default
		// or stored text reads as false.
		return Boolean.valueOf(properties.getProperty(decodeString(cipherTable[30], cipherTable[235],
				153), decodeString((byte)47, (byte)(-1 + cipherTable[6]),
						cipherTable[167])));
	}

	
	public void setParkingDetected(boolean isParking) {
		properties.setProperty(decodeString(cipherTable[30], cipherTable[235],
				153),Boolean.toString(isParking));
	}
	
	/**
	 * Writes the scalar fields of pp under base keys with index appended, then the arrays through
	 * the put helpers. This requires at least 7 day, 10 length and 24 hour entries, or an
	 * ArrayIndexOutOfBoundsException is thrown partway through, leaving some keys already written.
	 */
	public void setParkingData(ParkingDB.ParkingPlaceData pp, int index) {
		properties.setProperty(decodeString(cipherTable[137], cipherTable[167],
				cipherTable[6]) + Integer.toString(index), Float.toString(pp.PatkingLat));
		properties.setProperty(decodeString(cipherTable[137], cipherTable[130],
				cipherTable[167])  + Integer.toString(index), Float.toString(pp.PatkingLong));
		properties.setProperty(decodeString(cipherTable[26], cipherTable[5], 332) + Integer.toString(index),
				Long.toString(pp.CurrentParkingStartTime));
		properties.setProperty(decodeString(cipherTable[26], cipherTable[5], 253) + Integer.toString(index),
				Integer.toString(pp.CurrentParkingStartHour));
		properties.setProperty(decodeString(cipherTable[235], cipherTable[5], cipherTable[303]) + Integer.toString(index),
				Integer.toString(pp.TotalParkingsAtThisSpot));
		putDays(index, pp.DayOfParkingAtThisSpot);
		putLengths(index, pp.LengthOfParkingAtThisSpot);
		putHours(index, pp.HourOfParkingAtThisSpot);
	}
	
	/**
	 * Fills the object passed in and returns that same object. Its arrays must already be
	 * allocated, and every key that setParkingData writes for this index must exist, because a
	 * missing float key makes Float.valueOf(null) throw NullPointerException and a missing int or
	 * long key throws NumberFormatException.
	 */
	public ParkingDB.ParkingPlaceData getParkingData(int index, ParkingDB.ParkingPlaceData pp) {

		pp.PatkingLat = Float.valueOf(properties.getProperty(decodeString(cipherTable[137],
				cipherTable[167], cipherTable[6])+ Integer.toString(index)));

		pp.PatkingLong = Float.valueOf(properties.getProperty(decodeString(cipherTable[137],
				cipherTable[130], cipherTable[167]) + Integer.toString(index)));

		pp.CurrentParkingStartTime = Long.valueOf(properties.getProperty(decodeString(cipherTable[26], cipherTable[5],
				332) + Integer.toString(index)));
		
		pp.CurrentParkingStartHour = Integer.valueOf(properties.getProperty(decodeString(cipherTable[26], cipherTable[5],
				253) + Integer.toString(index)));

		pp.TotalParkingsAtThisSpot = Integer.valueOf(properties.getProperty(decodeString(cipherTable[235], cipherTable[5],
				cipherTable[303]) + Integer.toString(index)));
		for(int i=0; i < 7; i++) {
			// The key is rebuilt as in putDays: base name, place index, separator, then the day
			// number, so place 4 day 2 gives base + "4" + separator + "2".
			pp.DayOfParkingAtThisSpot[i] = Integer.valueOf(properties.getProperty(decodeString(cipherTable[47], cipherTable[54],
					cipherTable[54] | 0xa4) + Integer.toString(index)
					+ decodeString((byte)(-1+cipherTable[39]), (byte)(-1 + cipherTable[39] + 25), cipherTable[167])
					+ Integer.toString(i)));
		}
		for(int i=0; i < 10; i++) {
			// The decode arguments here must stay identical to those in putLengths or the reads
			// miss the stored entries.
			pp.LengthOfParkingAtThisSpot[i] = Integer.valueOf(properties.getProperty(decodeString(cipherTable[137], cipherTable[39] - 1,
					(cipherTable[39] - 1) | 0x80) + Integer.toString(index)
					+ decodeString((byte)(-1+cipherTable[39]), (byte)(-1+cipherTable[39]+25), cipherTable[167])
					+ Integer.toString(i)));
		}
		for(int i=0; i < 24; i++) {
			// The hour keys follow putHours and cover 24 slots, numbered 0 to 23.
			pp.HourOfParkingAtThisSpot[i] = Integer.valueOf(properties.getProperty(decodeString((byte)(1+cipherTable[167]), cipherTable[5],
					309) + Integer.toString(index)
					+ decodeString((byte)(-1+cipherTable[39]), (byte)(-1+cipherTable[39]+25), cipherTable[167])
					+ Integer.toString(i)));
		}
		return pp;
	}
	
	private void putDays(int placeIndex, int[] days) {
		// The prefix is decoded once per call, and only the separator and element index vary in
		// the loop.
		String keyStart = decodeString(cipherTable[47], cipherTable[54],
				cipherTable[54] | 0xa4) + Integer.toString(placeIndex);
		for(int i=0; i < 7; i++) {
			properties.setProperty(keyStart + decodeString( (byte)(-1+cipherTable[39]), (byte)(-1+cipherTable[39] + 25),
					cipherTable[167]) + Integer.toString(i), Integer.toString(days[i]));
		}
	}

	private void putLengths(int placeIndex, int[] lengths) {
		String keyStart = decodeString(cipherTable[137], cipherTable[39] - 1,
				(cipherTable[39] - 1) | 0x80)+Integer.toString(placeIndex);
		for(int i=0; i < 10; i++) {
			properties.setProperty(keyStart + decodeString( (byte)(-1+cipherTable[39]), (byte)(-1+cipherTable[39] + 25),
					cipherTable[167]) + Integer.toString(i), Integer.toString(lengths[i]));
		}
	}
	
	private void putHours(int placeIndex, int[] hours) {
		// The hour prefix uses a start index of 309 into cipherTable, the same as the read loop in
		// getParkingData.
		String keyStart = decodeString((byte)(1 + cipherTable[167]), cipherTable[5],
				309) + Integer.toString(placeIndex);
		for(int i=0; i < 24; i++) {
			properties.setProperty(keyStart + decodeString( (byte)(-1+cipherTable[39]), (byte)(-1  + cipherTable[39] + 25),
					cipherTable[167]) + Integer.toString(i), Integer.toString(hours[i]));
		}
	}
	
	public void loadFromString(String string) {
		try {
			// The same decoded charset is used by saveToString, so a string made there loads back
			// here, and loading merges into the current entries.
			properties.load(new ByteArrayInputStream(string.getBytes(decodeString(cipherTable[35], cipherTable[130], 124))));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String saveToString() {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			// store writes comment lines, including a timestamp, before the entries, and the empty
			// string is returned if encoding fails.
			properties.store(stream, "");
			return stream.toString(decodeString(cipherTable[35], cipherTable[130], 124));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public void SaveToFile() {
		// The result of mkdirs is not checked, so a directory that cannot be created only shows up
		// as a FileNotFoundException when the file is opened.
		if(!dataDir.exists() || !dataDir.isDirectory()) {
			dataDir.mkdirs();
		}
		try {
			// The path is dataDir followed by a decoded suffix, and FileOutputStream replaces any
			// existing file.
			Writer ISW = new OutputStreamWriter(new FileOutputStream(dataDir.toString() + 
					decodeString(-cipherTable[2], cipherTable[35], 216)),
					decodeString(cipherTable[35], cipherTable[130], 124) );
			
			try {
				ISW.write(saveToString());
			} finally {
				// Closing in finally flushes the writer, and without that the text would be lost
				// even when the write succeeded.
				ISW.close();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	public void ReadFromFile() {
		try {
			// Reads the path written by SaveToFile, and a missing file is printed and leaves the
			// current entries untouched.
			InputStream in = new FileInputStream(dataDir.toString() + 
					decodeString(-cipherTable[2], cipherTable[35], 216));
			try {
				// Properties.load(InputStream) reads bytes as ISO 8859-1 and merges them into the
				// existing entries.
				properties.load(in);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	// Decodes a string kept in cipherTable.
	private static String decodeString(int k1, int k2, int k0) {
		// The length is 26 - k2, so k2 of 20 gives 6 characters, and len - 1 table entries are
		// read, from index k0 + 5 up to k0 + len + 3. Each step subtracts one entry from c and
		// adds 7, the (byte) cast keeps the low 8 bits, and a length of 0 or less throws.
		int n = 4 + k0;
		int c = 95 - k1;
		int len = 26 - k2;
		byte[] k = cipherTable;
		int i = 0;
		byte[] d = new byte[len];
		boolean f = true;
		while (true) {
			if (f) {
				d[i++] = (byte) c;
				n++;
				if (i == len)
					return new String(d, 0);
				f = false;
			} else {
				c = c - k[n] + 7;
				f = true;
			}
		}
	}
}
