/*
 * Holds a list of speed cameras and answers two position queries against it. Cameras are loaded
 * from plain text files in app storage or from RC4-encrypted raw resources. Each load splits the
 * text into records, builds a SpeedCamera from each record of at least 10 characters, and appends
 * the accepted ones to the list. It then rebuilds cameraArray, a copy sorted by longitude.
 * checkCamerasForAlert and checkCamerasDistance read only cameraArray, so cameras count for them
 * only after a load has rebuilt it; Clear and update reset both. Log output is gated by
 * MobilityService debug flags, and its text comes from decodeString.
 */
package fenronor.pd.service.camera;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.Rc4;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * CamerasDataBase class that stores speed camera data.
 */
public class CamerasDataBase {

	public boolean isUpdated = false;

	public static final int NO_CAMERA_DETECTED = 0;
	public static final int STATIC_CAMERA = 1;
	public static final int TRAFFIC_LIGHTS_CAMERA = 2;
	public static final int RED_LIGHTS_CROSSING_CAMERA = 3;
	public static final int SPEED_CAMERA = 4;
	public static final int MOBILE_CAMERA_AMBUSH = 5;
	
	/**
	 * Degree-difference scale; checkCamerasDistance uses it only to scale the nearest latitude and
	 * longitude gaps in its log line.
	 */
	public static double SPEED_CAMERA_REGION_THR = 0.0225; // region
	public static double SPEED_CAMERA_NEAR_THR = 0.0045; // near
	/**
	 * Radius in meters inside which checkCamerasForAlert looks at a camera's direction and speed
	 * limit at all.
	 */
	public static double SPEED_CAMERA_NEAR = 500.0; // in meters
	/**
	 * Meter threshold for checkCamerasDistance, compared against the distance minus the current
	 * speed.
	 */
	public static double SPEED_CAMERA_DIST_METERS = 4000.0; // in meters

	private Context context; // Used to get directory of files
	/**
	 * Accumulates across loads, since every load appends to it; getItems hands out this same list.
	 */
	private ArrayList<SpeedCamera> cameras = new ArrayList<SpeedCamera>();
	/**
	 * Sorted snapshot of cameras that both check methods iterate. It is null before the first load
	 * and after Clear or update, and loads rebuild it.
	 */
	private SpeedCamera[] cameraArray = null;
	/**
	 * When non-null, update rereads these files; otherwise it reloads resourceIds.
	 */
	private String[] csvFiles = null; // Files names to read

	public boolean Visible = false;
	public boolean Fetched = false;
	private int[] resourceIds = null;

	/**
	 * When debug logging is on, files must hold at least one name, because files[0] is logged
	 * before anything is read.
	 */
	public CamerasDataBase(Context context, String...files) {
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
					decodeString(57, tableKey << 1, encodedStrings[4]) + files[0]);
		}
		this.context = context;         
		this.csvFiles = files;
		if (cameras != null) {
			cameras.clear();
		}
		addCamerasFromCsv(csvFiles);
	}

	/**
	 * This constructor loads nothing. Cameras appear only after addCamerasFromCsv(Context, int) or
	 * update() runs.
	 */
	public CamerasDataBase(Context context, int[] resourceIds) {
		this.context = context;
		this.resourceIds = resourceIds;
		if (cameras != null) {
			cameras.clear();
		}
	}

	public void Clear() {
		if (cameras != null) {
			cameras.clear();
		}
		// The checks read cameraArray, so the cleared cameras leave it too.
		cameraArray = null;
	}

	/**
	 * Returns the list itself, so edits by callers change the database but do not reach
	 * cameraArray until the next load rebuilds it.
	 */
	public ArrayList<SpeedCamera> getItems() {
		return cameras;
	}

	/**
	 * Reads encrypted cameras data from a raw resource and stores them into local list.
	 * 
	 * @param context
	 *            context used to open the resource
	 * @param resId
	 *            raw resource id
	 * @return cameras list, or null if the resource couldn't be read
	 */
	public ArrayList<SpeedCamera> addCamerasFromCsv(Context context, int resId) {
		byte[] bytes;
		// The resource is closed whether the read ends or fails.
		try (InputStream raw = context.getResources().openRawResource(resId)) {
			// The buffer is sized from available() and then filled by a single read call.
			bytes = new byte[raw.available()];
			raw.read(bytes);
		} catch (FileNotFoundException e) {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
						decodeString(57, 445, encodedStrings[11] - 1) + resId
						+ decodeString(encodedStrings[11] - 1, encodedStrings[11], encodedStrings[20]) + e);
			}
			// On a read failure, null is returned and both the list and cameraArray are left as
			// they were.
			return null;
		} catch (IOException e) {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
						decodeString(59, 178, encodedStrings[40]) + resId
						+ decodeString(encodedStrings[11] - 1, encodedStrings[11], encodedStrings[20]) + e);
			}
			return null;
		}
		// Appends to the existing list, so calling this for several resources accumulates their
		// cameras.
		loadCamerasFromBytes(bytes);

		return cameras;
	}

	/**
	 * Reads cameras data from csv files and stores them into local list.
	 * 
	 * @param files
	 *            names of the files to read
	 * @return cameras list
	 */
	public ArrayList<SpeedCamera> addCamerasFromCsv(String... files) {
		// Files are read in the given order; a file that readFileBytes cannot read yields null and
		// is skipped.
		for (String filename : files) {
			byte[] buf = readFileBytes(filename);
			if (buf != null) {
				if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
					Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
							decodeString(105, 558, -encodedStrings[42]) + new String(buf));
				}
				// The bytes are turned into text with the platform default charset before being
				// split into records.
				loadCamerasFromText(new String(buf));
			}
		}
		return cameras;
	}
	/**
	 * Table of signed deltas walked by decodeString; single entries are also used as plain numeric
	 * arguments to decodeString calls.
	 */
	private static final byte[] encodedStrings = {6, -30, 95, -20, 33, 13, 7, -17, -69, 77, -12, 23, -15, 4, -12, 11, -76, 83, -3,
			-11, 0, -1, -68, 1, 0, 0, 0, 45, -13, 6, 8, -8, -23, -12, -1, 30, 12, -8, 13, -17, 18, 19, -21, 2, 11, 4,
			-11, 6, -1, -78, 73, 5, -78, 68, 1, -2, 15, 7, -9, 4, -11, 5, -7, -71, 84, -12, -3, -69, 70, 3, 3, -7, -69,
			29, -11, 0, -1, -33, 30, 12, -8, 13, -17, -29, 33, -3, 19, -14, 29, -11, 0, -1, -33, 30, 12, -8, 13, -17,
			-29, 33, -3, 19, -14, -35, 37, 9, -12, 1, -11, 9, -78, 83, -3, -11, 0, -1, -68, 67, -2, 12, -77, 70, 3, 3,
			-7, -69, 42, 0, 2, -16, -69, 87, -14, 11, -12, -72, 69, 9, -11, 12, -11, 5, 5, -7, -3, -11, 0, -1, -42, -26,
			83, -3, -11, 0, -1, -68, 76, -3, 4, -4, 11, -58, -26, 19, -15, 0, -1, 13, -82, 68, 1, -2, 15, 7, -9, 4, -15,
			-1, -68, 73, 10, -83, 45, 0, -3, 3, -82, 82, -13, -4, 3, 5, 5, -7, -71, 70, 3, 3, -7, -69, 15, 0, 2, -82,
			70, -5, 2, 17, -5, 3, -56, -26, -15, 19, -4, -67, -17, 83, 1, -2, -9, 5, -7, -71, 73, 10, -83, 19, -21, 2,
			11, 4, -11, 6, -1, -78, 79, 1, -11, 9, -78, 83, -3, -11, 0, -1, -68, 67, -2, 12, -77, 70, 3, 3, -7, -69, 41,
			6, -7, -10, -68, 35, 30, 12, -8, 13, -17, -65, 76, -7, 14, 0, -83, 84, -12, -7, 13, -78, 16, -2, 7, 54, 2,
			-77, 1, 0, -15, 19, -4, -84, 83, 1, -2, -9, 5, -7, -71, 73, 10, -83, 41, 6, -7, -10, -68, 35, 30, 12, -8,
			13, -17, -65, 79, -1, -78, 84, -12, -3, -69, 82, -9, -2, 1, 12, -84, 68, 5, 9, -13, -2, 17, -11, 6, -1, -78,
			1, 0, 0, -34, -3, 114, -111, 111, -114, 7, -8, -11, 3, 13, -82, 79, -9, -70, 76, -3, 5, -9, 14, -83, 73, 5,
			-78, 70, 3, 3, -7, -69, 19, -15, 0, -1, 13, -82, 65, 2, 0, 2, 11, 4, -15, -1, -68, 73, 10, -83, 30, 12, -8,
			13, -17, -29, 29, 19, -19, -31, 31, 18, -14, -69, 85, -5, -12, -3, 19, -15, -1, -56, -12, 70, 3, 3, -7, -69,
			73, 10, -83, 30, 12, -8, 13, -17, -29, 29, 19, -19, -31, 31, 18, -14, -69, 73, 5, -5, 11, -11, -8, 19, -15,
			-1, -56, -12, 70, 3, 3, -7, -69, 73, 10, -83, 44, 6, -9, -8, 10, -71, 77, -84, 70, 3, 5, -10, -68, 84, -12,
			-3, -69, 70, 3, 3, -7, -69, -3, -11, 0, -1, -68, 67, -2, 12, -8, 13, -17, 18, -83, 68, -3, 19, -19, -65, -1,
			-14, -25, 4, 5, 12, 3, -3, -11, 0, -1, -68, 67, -2, 12, -8, 13, -17, 18, -83, 76, -3, 5, -9, -69, 19, -21,
			2, 11, 4, -11, 6, -1, -78, 73, 5, -78, 68, 1, -2, 15, 7, -9, 4, -11, 5, -7, -71, 84, -12, -3, -69, 70, 3, 3,
			-7, -69, 13, -13, 66, 19, -15, 0, -1, 13, -82, 73, 10, -83, 78, 7, -9, 0, -3, -11, 0, -1, -68, 67, -2, 12,
			-77, 70, 3, 3, -7, -69, 67, 12, -1, 6, -15, 9, 6};
	/**
	 * Offset mixed into several decodeString arguments.
	 */
	private static int tableKey = 206;

	/**
	 * Decodes a string from the table: each character is the previous one plus
	 * the next table delta.
	 */
	private static String decodeString(int value, int index, int last) {
		// Both arguments are shifted before use, and the result always has last+1 characters. With
		// last 1, the bytes are value+10 and value+10+encodedStrings[index+4].
		value += 10;
		index += 4;
		byte[] table = encodedStrings;
		byte[] array = new byte[last + 1];
		for (int count = 0; ; count++) {
			array[count] = (byte) value;
			if (count == last) {
				// This String constructor takes a high byte of 0, so each stored byte becomes one
				// char with its unsigned value, without going through a charset.
				return new String(array, 0);
			}
			value += table[index];
			index++;
		}
	}

	/**
	 * Reads file from inside application
	 */
	private byte[] readFileBytes(String filename) {
		FileInputStream fis = null;
		byte[] buf = null;
		try {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
						decodeString(101, 103, encodedStrings[41]) + filename);
			}
			// With EXTERNAL_PACKAGE set, the file comes from this app's own files; otherwise it is
			// opened through a context created for MobilityService.ACTIVITY_PACKAGE.
			if (MobilityService.EXTERNAL_PACKAGE) {
				fis = context.openFileInput(filename);
			} else {
				fis = context.createPackageContext(MobilityService.ACTIVITY_PACKAGE, 0)
						.openFileInput(filename);
			}
			buf = new byte[fis.available()];
			fis.read(buf);
		} catch (Exception e) {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
						decodeString(91, 223, encodedStrings[73]) + e);
			}
		} finally {
			// The stream is closed in every case, and errors from close are ignored.
			try {
				if (fis != null) fis.close();
			} catch (IOException e) {
			}
		}
		return buf;
	}

	/**
	 * Decrypts RC4 encrypted cameras data and stores the cameras into local list.
	 */
	private void loadCamerasFromBytes(byte[] btext) {
		// RC4 key (placeholder)
		final byte[] key = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

		byte[] result = null;
		if (((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)) {
			Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
					decodeString(encodedStrings[131] + 1, 363, encodedStrings[40]) + btext[0]
					+ decodeString(-encodedStrings[338], -encodedStrings[338] | 0x44, encodedStrings[23]) + btext[1]
					+ decodeString(-encodedStrings[338], -encodedStrings[338] | 0x44, encodedStrings[23]) + btext[2]);
		}

		if (btext == null) {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
						decodeString(91, tableKey | 0x130, (tableKey | 0x130) & 0x30));
			}
		}

		try {
			// RC4 applies the same keystream both ways, so the encrypt call here recovers the
			// plain text. If it throws, result stays null.
			result = Rc4.encrypt(key, btext);
		} catch (Exception e) {
			if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
				Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
						decodeString(91, encodedStrings[104], encodedStrings[104] - 5) + e);
			}
		}
		try
		{
			if (((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)) {
				Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
						decodeString(encodedStrings[131] + 1, 159, encodedStrings[41]) + result[0]
						+ decodeString(-encodedStrings[338], -encodedStrings[338] | 0x44, encodedStrings[23]) + result[1]
						+ decodeString(-encodedStrings[338], -encodedStrings[338] | 0x44, encodedStrings[23]) + result[2]);
			}

			// The text used for parsing is decoded with a charset whose name comes from
			// decodeString; text2 uses the default charset and is only logged.
			String text = new String(result, decodeString(encodedStrings[156] - 1, 485, encodedStrings[6]));
			String text2= new String(result);
			if (((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)) {
				Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
						decodeString(106, 282, encodedStrings[270]) + text);
				Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
						decodeString(106, tableKey + 2, encodedStrings[56]) + text2);
			}
			// Records are split on a separator produced by decodeString here rather than on
			// LINE_SEPARATOR.
			String items[] = text.split(decodeString(encodedStrings[104], 334, encodedStrings[0]));
			if (((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)) {
				Log.i(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
						decodeString(100, 340, encodedStrings[11]) + items.length);
			}
			for (int j=0;j<items.length;j++) {
				if (((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)) {
					Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
							decodeString(105, 492, encodedStrings[40]) + items[j]);
				}
				// Records shorter than 10 characters, such as an empty trailing piece after the
				// last separator, are skipped without building a camera.
				if (items[j].length() < 10) {
					continue;
				}
				SpeedCamera p = new SpeedCamera(items[j]);
				// A camera is appended only when its isWithinDetectionRange returns false.
				if (!p.isWithinDetectionRange()) {
					cameras.add(p);
				}
			}
		}
		catch (UnsupportedEncodingException e) {if (((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) && ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0))
			{
				Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
						decodeString(63, 122, encodedStrings[40]) + e);
			}
		}
		// The snapshot is rebuilt from the whole list, earlier loads included, in ascending
		// longitude. Arrays.sort on objects is stable, so cameras with equal longitude keep their
		// list order.
		cameraArray = new SpeedCamera[cameras.size()];
		cameras.toArray(cameraArray);
		Arrays.sort(cameraArray,
				new Comparator<Object>() {

			public int compare(Object o1, Object o2) {

				SpeedCamera e1 = (SpeedCamera) o1;
				SpeedCamera e2 = (SpeedCamera) o2;

				if (e1.mLongitude < e2.mLongitude)
				{
					return -1;
				}
				if (e2.mLongitude < e1.mLongitude)
				{
					return 1;
				}
				return 0;
			}
		});
	}

	private void loadCamerasFromText(String text) {

		// Same record rules as the encrypted path, but split on the shared LINE_SEPARATOR.
		String items[] = text.split(LINE_SEPARATOR);
		for (int j=0;j<items.length;j++) {
			if (((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)) {
				Log.e(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
						decodeString(105, 467, encodedStrings[40]) + items[j]);
			}
			if (items[j].length() < 10) {
				continue;
			}
			SpeedCamera p = new SpeedCamera(items[j]);
			if (!p.isWithinDetectionRange()) {
				cameras.add(p);
			}
		}
		cameraArray = new SpeedCamera[cameras.size()];
		cameras.toArray(cameraArray);
		Arrays.sort(cameraArray,
				new Comparator<Object>() {

			public int compare(Object o1, Object o2) {

				SpeedCamera e1 = (SpeedCamera) o1;
				SpeedCamera e2 = (SpeedCamera) o2;

				if (e1.mLongitude < e2.mLongitude)
				{
					return -1;
				}
				if (e2.mLongitude < e1.mLongitude)
				{
					return 1;
				}
				return 0;
			}
		});

	}

	/**
	 * Update cameras.
	 */
	public void update() {
		// The list is cleared first, so the files are reread from scratch rather than appended
		// twice, and the old cameras are not checked while none could be read again.
		if (cameras != null) {
			cameras.clear();
		}
		cameraArray = null;
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decodeString(encodedStrings[281] + 1, encodedStrings[11], encodedStrings[270]),
					decodeString(57, 381, encodedStrings[395]) + csvFiles);
		}
		// An instance built from raw resources reloads them instead of files.
		if (csvFiles != null) {
			addCamerasFromCsv(csvFiles);
		} else {
			for (int resId : resourceIds) addCamerasFromCsv(context, resId);
		}
	}

	/**
	 * Alert class that indicates alert status and limit speed
	 * 
	 */
	public class Alert {
		boolean found;
		double speedLimit;
		/**
		 * Position in cameraArray, which is in longitude order and not in getItems order.
		 */
		int index;

		public Alert(boolean f, double s, int i) {
			found = f;
			speedLimit = s;
			index = i;
		}
	};

	/**
	 * Detect if camera is near by current user location
	 * 
	 * @param projX
	 *            current longitude
	 * @param projY
	 *            current latitude
	 * @param route_speed
	 *            current speed in m/s
	 * @param route_direction
	 *            current heading in degrees
	 * @param useSpeedTolerance
	 *            allow 10% above the speed limit
	 * @return is camera detected and the speedlimit for the camera.
	 */
	public Alert checkCamerasForAlert(double projX, double projY, int route_speed,
			int route_direction, boolean useSpeedTolerance) {

		// The int speed is scaled to km/h: 25 m/s gives 90.0 km/h, which is compared with the
		// camera limits.
		double speed = route_speed * 3.6; // Convert from m/s to km/h

		if (cameraArray != null) {
			boolean tolerance=false;
			for (int i = 0; i < cameraArray.length; i++) {
				tolerance = false;
				// Point takes latitude first, so projY is the latitude and projX the longitude.
				if(getAbsDistance(new Point(projY,projX),new Point(cameraArray[i].mLatitude,cameraArray[i].mLongitude))<SPEED_CAMERA_NEAR) {
					tolerance = true;
				}
				if (tolerance) {
					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
						Log.i(decodeString(encodedStrings[50], encodedStrings[136], encodedStrings[56]),
								decodeString(60, 252, encodedStrings[35]));
					}
					// A camera is kept only if its direction is within 45 degrees of the heading
					// on either side, wrap included. Heading 350 against camera 10 gives 340,
					// which is 315 or more and so kept; a difference of 90 is dropped.
					int directionDifference =Math.abs(route_direction - cameraArray[i].mDirection);
					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
						Log.i(decodeString(encodedStrings[50], encodedStrings[136], encodedStrings[56]),
								String.valueOf(route_direction)
								+ decodeString(encodedStrings[11] - 1, encodedStrings[11], encodedStrings[20])
								+ String.valueOf(directionDifference));
					}
					tolerance=  (directionDifference > 45 && directionDifference < 315) ? false : true;
					// Exclude cameras which are behind the car: cosine of the angle between
					// the heading and the direction from the car to the camera
					double dx = (cameraArray[i].mLatitude-projY);
					double dy = (cameraArray[i].mLongitude-projX );
					double P = dx*Math.cos(route_direction*Math.PI/180) + dy*Math.sin(route_direction*Math.PI/180);
					double car_cam = Math.sqrt(dx*dx+dy*dy);
					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
						Log.i(decodeString(encodedStrings[50], encodedStrings[64], encodedStrings[40]),
								decodeString(encodedStrings[131], tableKey & 0x3f5, encodedStrings[36])
								+ String.valueOf(P/car_cam));
					}

					if ((P/car_cam)<0.8) {
						tolerance=false;
					}
				}
				if (tolerance) {
					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
						Log.i(decodeString(encodedStrings[50], encodedStrings[136], encodedStrings[56]),
								decodeString(60, 296, encodedStrings[104] + 1));
					}
					if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
						Log.i(decodeString(encodedStrings[50], encodedStrings[136], encodedStrings[56]),
								decodeString(105, tableKey & 0x3bd, encodedStrings[0]) + String.valueOf(speed)
								+ decodeString(encodedStrings[11] - 1, 146, encodedStrings[5])
								+ String.valueOf(cameraArray[i].mSpeedLimit));
					}

					// With tolerance, a limit of 50 km/h alerts only above 55 km/h; without it,
					// only above 50. Equal speed never alerts.
					double speedDiff = useSpeedTolerance ? cameraArray[i].mSpeedLimit * 1.1 : cameraArray[i].mSpeedLimit;

					if (speed > speedDiff) {
						if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
							Log.i(decodeString(encodedStrings[50], encodedStrings[136], encodedStrings[56]),
									decodeString(encodedStrings[281] + 1, encodedStrings[20], encodedStrings[11]));
						}
						double mSpeedLimit = cameraArray[i].mSpeedLimit;
						// The first camera in longitude order that passes distance, direction,
						// bearing and speed ends the search.
						return new Alert(true, mSpeedLimit, i);
					}
				}

			}

		}
		// No camera matched, or none is loaded; the limit 90.0 and index 0 here are fixed values,
		// not taken from a camera.
		return new Alert(false, 90.0, 0);

	}

	/**
	 * Calculates absolute distance in meters
	 */
	public double getAbsDistance(Point p1, Point p2) {
		double lat1 = (p1.Lat / 180) * Math.PI;
		double lat2 = (p2.Lat / 180) * Math.PI;
		double long1 = (p1.Long / 180) * Math.PI;
		double long2 = (p2.Long / 180) * Math.PI;

		double gp1 = Math.sin(lat1) * Math.sin(lat2);
		double gp2 = Math.cos(lat1) * Math.cos(lat2) * Math.cos(long2 - long1);
		// This is the spherical law of cosines with Earth radius 6371000 m. acos already lies in
		// 0..pi; the clamp keeps rounding at the camera itself from making it NaN.
		double dist = Math.abs(Math.acos(Math.min(1, gp1 + gp2)) * 6371000.0);

		return dist;
	}

	/**
	 * Coordinates in degrees, fed to getAbsDistance.
	 */
	public class Point {
		public double Lat, Long;

		public Point(double lat, double Long) {
			this.Lat = lat;
			this.Long = Long;
		}

	}

	/**
	 * Check if a camera is closer than SPEED_CAMERA_DIST_METERS
	 */
	public boolean checkCamerasDistance(double projX, double projY, double route_speed)
	{
		boolean DetectedCloseCam = false;
		// Both gaps start at 1000 degrees, so the first camera always lowers them; they hold the
		// smallest longitude and latitude gaps seen, for the log only.
		double dlx=1000.0;
		double ddx = 1000.0;
		Point p1 = new Point(projY, projX);
		Point p2 = new Point(0, 0);

		if (cameraArray != null) {for (int i = 0; i < cameraArray.length;i++) {

			p2.Lat = cameraArray[i].mLatitude;
			p2.Long = cameraArray[i].mLongitude;
			double dist = getAbsDistance(p1, p2);
			// The speed is subtracted from the meter distance: 4010 m at speed 20 gives 3990,
			// below 4000, so a camera is detected. The flag is sticky and the loop stops at the
			// first hit, so the logged gaps cover only cameras up to that one.
			DetectedCloseCam = (dist-route_speed<SPEED_CAMERA_DIST_METERS) || DetectedCloseCam;
			double diffX = Math.abs(cameraArray[i].mLongitude-projX);
			double diffY = Math.abs(cameraArray[i].mLatitude-projY);
			if (diffY < ddx) {
				ddx = diffY;
			}
			if (diffX < dlx) {
				dlx = diffX;
			}
			if (DetectedCloseCam)
			{
				break;
			}

		}
		if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0) {
			Log.i(decodeString(encodedStrings[50], encodedStrings[136], encodedStrings[56]),
					String.valueOf(DetectedCloseCam)
					+ decodeString(encodedStrings[11] - 1, encodedStrings[11], encodedStrings[20])
					+ String.valueOf(ddx/SPEED_CAMERA_REGION_THR)
					+ decodeString(encodedStrings[11] - 1, encodedStrings[11], encodedStrings[20])
					+ String.valueOf(dlx/SPEED_CAMERA_REGION_THR));
		}

		}

		// False when cameraArray is null or empty.
		return DetectedCloseCam;

	}

	/** Separates the cameras in a camera file. */
	static final String LINE_SEPARATOR = decodeString(encodedStrings[20], encodedStrings[20], encodedStrings[20]);
}
