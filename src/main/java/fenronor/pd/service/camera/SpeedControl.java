/*
 * Wraps a CamerasDataBase and turns its proximity checks into alerts for the user. checkAlert asks
 * the database for an alert and skips a repeat of the same alert index within 60 seconds. When it
 * does raise an alert, it shows a toast image chosen by the speed limit (at most one toast per 4
 * seconds), plays a sound, records the alert and sends a log line to the server. Sound playback
 * uses a static MediaPlayer and playing flag, so all instances share one clip at a time.
 * audioAlertStop releases that clip.
 */
package fenronor.pd.service.camera;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Speed control manager.
 */
public class SpeedControl
{
    /**
     * Flag that indicates that no alerts should be raised.
     */
    public static final int NO_ALERTS = 0b000;

    /**
     * Flag that indicates that audio alert should be enabled.
     */
    public static final int AUDIO_ALERT_FLAG = 0b001;

    /**
     * Flag that indicates that text to speech alert should be enabled.
     */
    public static final int TTS_ALERT_FLAG = 0b010;

    /**
     * Flag that indicates that vibration alert should be enabled.
     */
    public static final int VIBRATION_ALERT_FLAG = 0b100;

    /**
     * flag that indicates that visual alert should be enabled.
     */
    public static final int VISUAL_ALERT_FLAG = 0b1000;

    /**
     * Flag that indicates current alerts settings.
     */
    private int alerts = NO_ALERTS;

    /**
     * The context.
     */
    private Context context;

    /**
     * Cameras DB.
     */
    private CamerasDataBase dataBase;

    /**
     * Index of the last alert raised, with -1 meaning none; together with lastAlertTime, an
     * elapsedRealtime value in milliseconds, it lets checkAlert suppress repeats.
     */
    private int lastAlertType = -1;
    private long lastAlertTime = 0L;

    /**
     * The database is built here, and update, checkIfCameraNear and checkAlert all go through it,
     * so none of them can run before construction.
     */
    public SpeedControl (final Context context, final String source)
    {
        this.context = context;
        // Start database.
        dataBase = new CamerasDataBase (context, source);
        // Logging happens only when the logcat output bit is set in the service's debug mask.
        if ((MobilityService.mDebugMode & MobilityService.DEBUG_LOGCAT_OUTPUT) > 0)
            Log.i(decodeString(encodedStrings[106], encodedStrings[4], 272), decodeString(-encodedStrings[189], 32, encodedStrings[1]) + source);
    }

    /**
     * Sets camera name (for audio alerts)
     *
     * @param camera_name camera name
     */
    public void setCameraName (final String camera_name)
    {
        // The name is appended to the resource name that audioAlert(Context) looks up, so it
        // chooses which sound plays.
        this.cameraName = camera_name;
    }

    /**
     * Updates the speed control.
     */
    public void update ()
    {
        // Refreshing is left entirely to the database.
        dataBase.update ();
    }

    /**
     * Gets existing alerts flags.
     *
     * @return alerts flags
     */
    public int getAlerts ()
    {
        return alerts;
    }

    /**
     * Sets alerts.
     *
     * @param alerts mask of alerts flags
     */
    public void setAlerts (int alerts)
    {
        // The mask is stored as given; no bits are checked or cleared.
        this.alerts = alerts;
    }

    /**
     * The database takes longitude first, so the two coordinates are passed in the reverse of this
     * method's parameter order.
     */
    public boolean checkIfCameraNear(double latitude, double longitude, double speed)
    {
        return dataBase.checkCamerasDistance(longitude, latitude, speed);
    }
    /**
     * Checks and raises alert if required.
     *
     * @param latitude Device latitude
     * @param longitude Device longitude.
     * @param accuracy Device GPS accuracy
     * @param speed Device speed.
     */
    public boolean checkAlert (Context context, double latitude, double longitude, int accuracy, int speed, boolean driving)
    {
        // Longitude comes first here too; the bearing is read from the shared service state and
        // truncated to int. Accuracy is not passed on and only appears in the log line.
        CamerasDataBase.Alert alert = dataBase.checkCamerasForAlert (longitude, latitude, speed, (int) MobilityService.state.bearing, driving);
        // Once 60 seconds have passed since the last alert, the same camera may alert again. For
        // example, with the last alert at 100000 ms, the reset happens at 160001 ms but not at
        // 160000 ms.
        if (lastAlertTime + 60000 < SystemClock.elapsedRealtime())
            lastAlertType = -1;
        // A found alert whose index equals the last one is not raised again, but the method still
        // returns true for it below.
        if ((alert.found)&&(alert.index != lastAlertType))
        {
            double speedLimit = alert.speedLimit;
            // Toasts are throttled to one per 4000 ms, inclusive; exactly 4000 ms after the
            // previous toast a new one is shown.
            if (lastToastTime + 4000 <= SystemClock.elapsedRealtime())
            {
                lastToastTime = SystemClock.elapsedRealtime();
                Toast toast = new Toast(context);
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                ImageView view = new ImageView(context);
                // The double limit is compared exactly against 50 through 110 in steps of 10; any
                // other value, including 0, falls to the final branch's image. Each image is
                // looked up by resource name within the app's package.
                if (speedLimit == 50)
                {
                    view.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decodeString(encodedStrings[49], encodedStrings[32], 249), decodeString(encodedStrings[17], encodedStrings[52], 141)));
                }
                else if (speedLimit == 60)
                {
                    view.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decodeString(encodedStrings[49], encodedStrings[32], 249), decodeString(encodedStrings[17], encodedStrings[52], decodeKey|32)));
                }
                else if (speedLimit == 70)
                {
                    view.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decodeString(encodedStrings[49], encodedStrings[32], 249), decodeString(encodedStrings[17], encodedStrings[52], 166)));
                }
                else if (speedLimit == 80)
                {
                    view.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decodeString(encodedStrings[49], encodedStrings[32], 249), decodeString(encodedStrings[17], encodedStrings[52], 208)));
                }
                else if (speedLimit == 90)
                {
                    view.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decodeString(encodedStrings[49], encodedStrings[32], 249), decodeString(encodedStrings[17], encodedStrings[52], 233)));
                }
                else if (speedLimit == 100)
                {
                    view.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decodeString(encodedStrings[49], encodedStrings[32], 249), decodeString(encodedStrings[202], encodedStrings[52], encodedStrings[286])));
                }
                else if (speedLimit == 110)
                {
                    view.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decodeString(encodedStrings[49], encodedStrings[32], 249), decodeString(encodedStrings[202], encodedStrings[52], encodedStrings[65])));
                }
                else
                {
                    view.setImageResource(MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decodeString(encodedStrings[49], encodedStrings[32], 249), decodeString(encodedStrings[32], encodedStrings[20], 183)));
                }
                // The animation is also looked up by name before the view is added to the layout.
                view.setAnimation(AnimationUtils.loadAnimation(context, MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decodeString(encodedStrings[19], encodedStrings[15], encodedStrings[218]), decodeString(encodedStrings[52], encodedStrings[7], 256))));
                layout.addView(view);
                toast.setView(layout);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.show();
            }
            // The sound plays even when the toast was throttled.
            audioAlert(context);
            // Recording the index and time only here means suppressed alerts do not extend the
            // 60-second window.
            lastAlertType = alert.index;
            lastAlertTime = SystemClock.elapsedRealtime();
            // The log line carries longitude, latitude and accuracy in that order.
            MobilityService.SendLogToServer(decodeString(encodedStrings[6], encodedStrings[20]|32, encodedStrings[20]) + longitude + decodeString(encodedStrings[38], 56, encodedStrings[38]|240) + latitude + decodeString(encodedStrings[11], 56, 58) + accuracy);
        }
        // This is true whenever the database found a camera, whether or not an alert was raised
        // this time.
        return alert.found;
    }

    // Values for toast messaging control:
    private long lastToastTime = 0L;
    /**
     * This default name is used until setCameraName replaces it.
     */
    private String cameraName = decodeString(encodedStrings[52], encodedStrings[6], 238);

    // Static:
    private static MediaPlayer mediaPlayer = null;
    /**
     * Static, so the guard in audioAlert spans every SpeedControl instance.
     */
    private static boolean playing = false;

    /**
     * Plays audio alert.
     *
     * @param context application context
     */
    public void audioAlert (Context context)
    {
        // While a clip is still playing, a new request is dropped rather than queued.
        if (mediaPlayer != null && playing)
            return;

        // Any exception during lookup or playback is swallowed, so the caller sees no error and
        // simply hears nothing.
        try
        {
            // MediaPlayer.create returns null when the resource cannot be prepared; the early
            // return leaves playing false.
            mediaPlayer = MediaPlayer.create(context, MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decodeString(encodedStrings[20], encodedStrings[19], (encodedStrings[20]|251)), decodeString(encodedStrings[20], encodedStrings[20], (encodedStrings[20]|258)) + cameraName));
            if (mediaPlayer == null)
                return;
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Playing is set before start so that a second call arriving meanwhile is refused.
            playing = true;
            mediaPlayer.setOnCompletionListener ( new MediaPlayer.OnCompletionListener()
            {
                @Override
                public final void onCompletion(MediaPlayer mp)
                {
                    playing = false;
                    // On completion the flag is cleared and the player in the static field is
                    // released, which allows the next alert to create a new one.
                    mediaPlayer.release();
                }
            });
            mediaPlayer.start();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Same as the other overload, except that the name comes from the argument rather than from
     * the cameraName field.
     */
    public void audioAlert(Context context, String cameraName)
    {
        if (mediaPlayer != null && playing)
            return;

        try
        {
            mediaPlayer = MediaPlayer.create(context, MobilityService.getResourseIdByName(context.getApplicationContext().getPackageName(), decodeString(encodedStrings[20], encodedStrings[19], (encodedStrings[20]|251)), decodeString(encodedStrings[20], encodedStrings[20], (encodedStrings[20]|258)) + cameraName));
            if (mediaPlayer == null)
                return;
            mediaPlayer.setScreenOnWhilePlaying(true);
            playing = true;
            mediaPlayer.setOnCompletionListener ( new MediaPlayer.OnCompletionListener()
            {
                @Override
                public final void onCompletion(MediaPlayer mp)
                {
                    playing = false;
                    mediaPlayer.release();
                }
            });
            mediaPlayer.start();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Stops audio alert.
     *
     * @param context application context
     */
    public void audioAlertStop (Context context)
    {
        // Nothing is done unless a clip is marked as playing; release ends playback and clearing
        // the flag lets the next audioAlert start a new player.
        if (mediaPlayer != null && playing)
        {
            playing = false ;
            mediaPlayer.release();
        }
    }

    private static final byte[] encodedStrings =
    {
        124, 91, 47, -6, 50, -8, 11, 13, -3, -18,
        -7, 4, 35, 17, -3, 18, -12, 23, -11, 1,
        0, 8, 6, 9, 10, -12, 27, 19, -12, 27,
        -17, 6, 15, -2, 22, 40, 4, -44, 2, 2,
        21, -8, 23, 4, -1, -5, 25, 2, -6, 5,
        4, 4, 3, 17, -3, 18, -12, 3, -38, 1,
        5, 77, -63, 1, 5, 52, -33, -4, 4, -1,
        -5, 25, 2, -6, 5, 4, 4, 3, 17, -3,
        18, -12, 3, -38, 1, 5, 77, -63, 1, 5,
        52, -34, -3, 2, -6, 5, 4, 0, 9, 3,
        17, -3, 18, -12, 3, 7, 12, 2, 1, 8,
        4, -1, -5, 25, 2, -6, 5, 4, 4, 3,
        17, -3, 18, -12, 3, -38, 1, 5, 77, -63,
        1, 5, 52, -35, -2, 4, -1, -5, 25, 2,
        -6, 5, 4, 4, 3, 17, -3, 18, -12,
        3, -38, 1, 5, 77, -63, 1, 5, 52, -37,
        0, 4, -1, -5, 25, 2, -6, 5, 4, 4,
        3, 17, -3, 18, -12, 3, -38, 1, 5, 77,
        -63, 1, 5, 52, -36, -1, 34, -6, 5, 4,
        -28, 49, 4, 11, 3, 2, 2, -71, 78, 10,
        11, -6, -3, 24, -10, 4, -51, -7, 75, 8,
        8, -2, -64, 78, 15, -78, 18, 0, 9, 61,
        2, -6, 5, 4, -34, 4, -1, -5, 25, 2,
        -6, 5, 4, 4, 3, 17, -3, 18, -12, 3,
        -38, 1, 5, 77, -63, 1, 5, 52, -41, 5,
        4, 4, -1, -5, 25, 2, -6, 5, 4, 4,
        3, 17, -3, 18, -12, 3, -38, 1, 5, 77,
        -63, 1, 5, 52, -41, 4, 5, 34, -6, 5,
        4, -28, 35, 17, -46, -21, 49, 26, 24, -50
    };

    /**
     * Used only by being ORed into one decodeString argument.
     */
    private static int decodeKey = 84;

    /**
     * Decodes a string from the encoded table; each character is the previous one plus a table delta minus five.
     */
    private static String decodeString(int lengthKey, int valueKey, int indexKey)
    {
        // Builds a string of lengthKey + 3 characters. The first character is 115 - valueKey, and
        // each later one adds data[index] - 5 to the previous one. The index starts at 275 -
        // indexKey and is advanced before each read. For example, lengthKey 0 gives 3 characters
        // and reads data[276 - indexKey] and data[277 - indexKey].
        byte[] data = encodedStrings;
        int index = 275 - indexKey;
        int value = 115 - valueKey;
        // A lengthKey below -3 makes this size negative and throws NegativeArraySizeException.
        byte[] result = new byte[lengthKey + 3];
        int last = lengthKey + 2;
        int position = -1;
        while (true)
        {
            // Reads run from data[276 - indexKey] to data[277 - indexKey + lengthKey]; an index
            // outside the table throws ArrayIndexOutOfBoundsException.
            index++;
            position++;
            // The cast keeps the low 8 bits, and the String(byte[], int) constructor with hibyte 0
            // maps each byte to a char from 0 to 255.
            result[position] = (byte) value;
            // Returning before the next read means the last character consumes no table entry.
            if (position == last)
                return new String(result, 0);
            value = value + data[index] - 5;
        }
    }
}
