package fenronor.pd.service.camera;

import fenronor.pd.service.MobilityService;

import android.util.Log;

/**
 * Speed camera record parsed from one delimited database line. Fields not reached by parsing keep
 * the defaults below.
 */
public class SpeedCamera
{
    /**
     * These constants also serve as the field defaults below, so every numeric field starts at 0.
     */
    public static final int SPEED_BELOW_THE_LIMIT = 0;
    public static final int SPEED_LIMIT_EXCEEDING = 1;
    public static final int UNDEFINED_SPEED_LIMIT = 2;

    /**
     * Distances in geographic degrees.
     */
    public static double ALERT_GEO_DISTANCE = 0.0045D;
    /**
     * This is five times ALERT_GEO_DISTANCE. Both are mutable statics, so changing either affects
     * every camera at once.
     */
    public static double DETECTION_GEO_DISTANCE = 0.0225D;

    /**
     * Camera longitude. Might be 0 if unknown
     */
    public double mLongitude = 0.0;

    /**
     * Camera latitude. Might be 0 if unknown
     */
    public double mLatitude = 0.0;

    /**
     * Camera type. Might be 0 if unknown
     */
    public int mType = SPEED_BELOW_THE_LIMIT;

    /**
     * Speed Limit. Might be 0 if unknown
     */
    public int mSpeedLimit = SPEED_BELOW_THE_LIMIT;

    /**
     * Direction type. Might be 0 if unknown
     */
    public int mDirType = SPEED_BELOW_THE_LIMIT;

    /**
     * Direction. Might be 0 if unknown
     */
    public int mDirection = SPEED_BELOW_THE_LIMIT;

    /**
     * Location. Might be empty if unknown
     */
    public String mLocation = "";

    /**
     * Camera Number. Might be empty if unknown
     */
    public String mNumber = "";

    /**
     * Creates new camera object with all supplied data.
     *
     * @param cameraDescription camera description in data-base
     */
    public SpeedCamera(final String cameraDescription)
    {
        // The separator comes from the encoded table. A description without it yields a single
        // value, and a null description throws here, outside the try.
        String[] values = cameraDescription.split(FIELD_SEPARATOR);
        // Too few values: report it, parsing below then fails and is reported too
        if (values.length < 6)
        {
            // Logging happens only when the logcat bit of the debug mask is set.
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            {
                Log.e(decodeString(118, encodedStrings[24], encodedStrings[28]), decodeString(encodedStrings[84]+1, decodeKey & 59, encodedStrings[46]) + cameraDescription);
            }
        }
        try
        {
            // Fields are assigned in order, so a bad value or a missing index stops parsing there.
            // Earlier fields stay set and later ones keep their defaults, because the catch takes
            // any exception.
            mLongitude = Double.parseDouble(values[0]);
            mLatitude = Double.parseDouble(values[1]);
            mType = Integer.parseInt(values[2]);
            mSpeedLimit = Integer.parseInt(values[3]);
            mDirType = Integer.parseInt(values[4]);
            mDirection = Integer.parseInt(values[5]);
            mLocation = values[6];
            mNumber = values[7];
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.e(decodeString(118, encodedStrings[24], encodedStrings[28]), decodeString(49, encodedStrings[11], encodedStrings[6]) + mLatitude + decodeString(decodeKey & 376, encodedStrings[30], encodedStrings[17]) + mLongitude + decodeString(encodedStrings[11], encodedStrings[30], encodedStrings[17] - 1) + mSpeedLimit);
        }
        catch (Exception e)
        {
            if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
                Log.e(decodeString(118, encodedStrings[24], encodedStrings[28]), decodeString(decodeKey & 370, decodeKey & 59, encodedStrings[11]) + cameraDescription);
        }
    }

    /**
     * Checks whether device coordinates are within detection range.
     *
     * @return whether device coordinates are within detection range
     */
    final boolean isWithinDetectionRange ()
    {
        //check for detection
        double deviceLongitude = 0.0;
        double deviceLatitude = 0.0;

        // The test checks each axis separately, which gives a square box rather than a circle. A
        // point 0.02 degrees off on both axes passes, although its straight-line offset is about
        // 0.028.
        if(Math.abs(deviceLongitude - mLongitude) > DETECTION_GEO_DISTANCE)
            return false;
        else if((Math.abs(deviceLatitude - mLatitude) > DETECTION_GEO_DISTANCE))
            return false;

        // Detection was made

        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.i(decodeString(encodedStrings[12], encodedStrings[12]-4, decodeKey & 31), decodeString(decodeKey & 345, decodeKey & 55, encodedStrings[93]));

        // This is reached only when both offsets are at most DETECTION_GEO_DISTANCE; equality
        // counts as inside.
        return true;
    }

    private static final byte[] encodedStrings =
    {
        65, -107, 125, 29, 46, -12, 7, 9, -7, -22, -11, 0, 31, 13, -7, 14, -16, 19, 77, 4, 0, -6, -44, -25, 45, 7, -8, -7, 11, -70, 78, -83, 68, 13, 0, 9, -16, 14, 3, -83, 66, -64, 84, 2, -1, -8, 6, -6, -70, 31, 11, -78, 81, 0, -5, 6, 7, -83, 68, 10, 4, 5, -13, -68, 85, -4, -78, 68, -1, 13, -7, 14, -16, -8, 19, -86, 68, -1, 13, -7, 14, -16, -64, 66, 20, -83, 77, -10, 20, -57, -25, 30, -10, 1, 0, -32, 31, 13, -7, 14, -16, 38, -2, -1, 9, -74, 84, 2, -1, -8, 6, -6, -70, 71, 10, 4, -4, -11, 20, -83, -31, 35, 77, -2, 5, -3, 12, -57, -25
    };

    private static int decodeKey = 239;

    /**
     * Decodes a string from the encoded table; each character is the previous one plus a table delta minus one.
     */
    private static String decodeString(int indexKey, int valueKey, int lengthKey)
    {
        // The output has 26 - lengthKey characters. The first is 110 - valueKey, and each
        // following delta is read from index 122 - indexKey onward.
        byte[] data = encodedStrings;
        int index = 121 - indexKey;
        int size = 26 - lengthKey;
        int value = 110 - valueKey;
        byte[] result = new byte[size];
        int last = size - 1;
        int position = -1;
        while (true)
        {
            position++;
            // The cast keeps the low 8 bits, and String(byte[], int) with high byte 0 maps each
            // byte unsigned to a char from 0 to 255.
            result[position] = (byte) value;
            if (position == last)
                return new String(result, 0);
            index++;
            value = value + data[index] - 1;
        }
    }

    /** Separates the fields of one camera. */
    static final String FIELD_SEPARATOR = decodeString(encodedStrings[43], encodedStrings[17], encodedStrings[17] + 4);
}
