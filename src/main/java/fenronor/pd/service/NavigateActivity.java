/*
 * A list screen that shows entries passed in its intent as parallel string arrays of URIs, titles
 * and class names, with a timestamp shown in the title. onCreate builds an UpdateTask from the
 * device id and app key. It then sets the title from the weekday and time of the timestamp, and
 * when all three arrays are present it logs to the server and shows the titles. A tap logs the
 * chosen title, starts an intent built from the matching class name and URI, and closes the
 * screen. The labels and extra keys come from decodeActivityString, which reads the encodedData
 * table.
 */
package fenronor.pd.service;

import fenronor.pd.service.server.DeviceData;
import fenronor.pd.service.server.UpdateTask;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Calendar;

public class NavigateActivity extends ListActivity{
    private UpdateTask updateTask;
    /**
     * Each SendLogToServer call starts a new thread that runs the same updateTask object.
     */
    private Thread updateThread = null;
    private DeviceData dd;

    private String [] uris = null;
    String [] titles  = null;
    private String [] classNames = null;
    String [] messages  = null;

    NavigateActivity activity;

    /**
     * Joins the package name, className and name with two decoded separators and resolves the
     * result with getIdentifier; null type and package mean the joined name must be a fully
     * qualified resource name, and getIdentifier returns 0 when none matches.
     */
    public int getResourseIdByName(String packageName, String className, String name) {

        StringBuilder builder =  new StringBuilder(String.valueOf(packageName));

        builder.append(decodeActivityString(155, 39, (byte) (-encodedData[13])));
        builder.append(className);

        builder.append(decodeActivityString(155,39, (byte) (-encodedData[84])));
        builder.append(name);

        String resName = builder.toString();
        return this.getApplicationContext().getResources().getIdentifier(resName, null, null);
    }

    public void SendLogToServer(String message){
        // The message is set on the shared task before the thread starts, and the send runs off
        // the UI thread.
        updateTask.setValue(message);
        updateThread = new Thread(updateTask);
        updateThread.start();
    }

    /**
     * decodeActivityString reads this table from index 162 minus its offset argument, and some
     * entries are also negated and used directly as numeric arguments.
     */
    private static final byte[] encodedData = {
            88, -14, -114, 65, -1, -16, -4, -13, -9, -31, 2, -13, 4, -26, 3, -9,
            -36, -45, -9, -31, 2, 11, -46, 1, -11, -17, -6, -29, -1, -18, -11, 66,
            -65, -42, 2, -25, 19, -30, -19, -5, -10, -29, 3, -11, 20, -45, -26, -13,
            -1, -17, 1, -31, -1, -18, -11, 66, 6, -11, -22, -3, -26, 3, -9, -36,
            -45, -9, -31, 2, 11, -46, 1, -11, -17, -6, -29, -1, -18, -11, 66,
            -58, -45, -17, -1, -9, -15, -6, -10, -31, -1, -18, -11, 18, -46, 1, -26,
            -12, 2, -11, -24, -10, -12, 0, -25, -2, -27, -14, -5, -2, -9, -36, -13,
            -10, -3, -17, -5, -14, -29, -1, -18, -11, -17, -24, -3, -7, -9, -36, 6,
            -31, -13, -9, 2, -9, -36, -14, -11, -2, -9, -36, 0, -25, -9, -13, 3,
            -9, -36, -13, -26, -13, -1, -17, 1, -31, -1, -18, -11, -17, 8, -33, -1,
            -23,-4, -5,-15, -12,-26, 1,-26, -12
    };

    private static int seed = 197;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        dd = new DeviceData();
        updateTask = new UpdateTask(dd.getDeviceId(getBaseContext()), MobilityService.appKey);

        // This resource title is shown only until the extras branch below replaces it with the
        // weekday and time.
        this.setTitle(getResources().getString(getResourseIdByName(getApplicationContext().getPackageName(),
                                                                   decodeActivityString(52, 34, 83),
                                                                      decodeActivityString(-encodedData[25], -encodedData[58], (seed & 0x17e))
                )));
        this.setTitleColor(Color.GRAY);

        activity = this;

        // Without extras no list or long-click listener is set up, and the screen shows only the
        // resource title.
        if (getIntent().getExtras() != null)
        {
            uris = getIntent().getExtras().getStringArray(EXTRA_URIS);
            titles = getIntent().getExtras().getStringArray(EXTRA_TITLES);
            classNames = getIntent().getExtras().getStringArray(EXTRA_CLASS_NAMES);
            messages  = getIntent().getExtras().getStringArray(EXTRA_MESSAGES);
            long timeMillis = getIntent().getExtras().getLong(EXTRA_TIME);

            Calendar calendar = Calendar.getInstance();
            // The Calendar uses the default time zone, so hours and minutes are local time.
            calendar.setTimeInMillis(timeMillis);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);

            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            // Calendar.DAY_OF_WEEK runs from 1 to 7, so the array has 8 slots and index 0 only
            // fills the gap.
            String[] days = new String[8];
            days[0] = decodeActivityString(57, 34, 51);
            days[1] = decodeActivityString(57, 34, 51);
            days[2] = decodeActivityString(-encodedData[27], -encodedData[27] + 5, -encodedData[17]);
            days[3] = decodeActivityString(151, -encodedData[157], 52);
            days[4] = decodeActivityString(106, -encodedData[9], 55);
            days[5] = decodeActivityString(-encodedData[98], 32, 52);
            days[6] = decodeActivityString(41, 34, 38);
            days[7] = decodeActivityString(-encodedData[16], -encodedData[16] - 4, -encodedData[16] - 4 | 19);

            // Minutes below 10 get a leading "0", so 7 shows as "07"; hours are not padded.
            this.setTitle(days[dayOfWeek] + decodeActivityString(155, 39, encodedData[101]) + hours
                    + decodeActivityString(155, 39, (byte) (-encodedData[13])) + (minutes < 10 ? "0" : "") + minutes);

            // messages is not required here; the long-click listener below is set even when no
            // adapter is created.
            if ((uris != null) && (titles != null ) && (classNames != null))
            {
                SendLogToServer(decodeActivityString(seed >>> 1, -encodedData[39], -encodedData[16]));
                adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.titles);
                setListAdapter(adapter);
            }

            getListView().setOnItemLongClickListener(new ItemLongClickListener(this));
        }
    }

    private ArrayAdapter<String> adapter = null;

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // position indexes uris and classNames in parallel with titles, so both arrays need at
        // least as many entries as titles.
        String url = uris[position];
        String clazz = classNames[position];

        SendLogToServer(decodeActivityString(145, encodedData[101], (byte) (-encodedData[16])) + titles[position]);

        if ((url != null) && (clazz != null)) {
            // This Intent constructor takes an action string, so the class-name entry is used as
            // the action and the URI as the data.
            Intent intent = new Intent(clazz, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // The screen closes after every tap, including one whose URI or class name is null.
        this.finish();
    }

    /**
     * Builds a string of 40 minus length bytes, reading the table from index 162 minus offset. The
     * first byte is value plus 32, and each later byte is the previous byte minus the next table
     * entry minus 12; a previous byte of 100 and an entry of -20 give 108. The bytes become chars
     * with a high byte of 0.
     */
    private static String decodeActivityString(int offset, int length, int value) {
        int outIndex = 0;

        int dataIndex = 162 - offset;
        value += 32;
        int size = 40 - length;
        byte data[] = encodedData;
        byte out[] = new byte[size];
        int delta = 0;
        boolean emit = true;
        int previous = 0;
        if(data == null)
        {
            previous = value;
            delta = size;
            emit = false;
        } else
        {
            // The loop alternates between writing the current byte and computing the next one, and
            // it returns as soon as size bytes are written.
            do
            {
                if(emit)
                {
                    out[outIndex++] = (byte)value;
                    if(outIndex == size)
                        return new String(out, 0);
                    previous = value;
                    delta = data[dataIndex++];
                    emit = false;
                } else
                {
                    value = previous - delta - 12;
                    emit = true;
                }
            } while(true);
        }

        do
        {
            if(emit)
            {
                out[outIndex++] = (byte)value;
                if(outIndex == size)
                    break;
                previous = value;
                delta = data[dataIndex++];
                emit = false;
            } else
            {
                value = previous - delta - 12;
                emit = true;
            }
        } while(true);
            return new String(out, 0);
    }

    /** Keys of the parallel array extras and of the parking time. */
    static final String EXTRA_URIS = decodeActivityString(seed & 0x170, (seed & 0x170) >>> 1, 1 + encodedData[31]);
    /**
     * Static initializers run in textual order, so these key fields must stay below encodedData
     * and seed to see them initialized.
     */
    static final String EXTRA_TITLES = decodeActivityString(encodedData[101], -encodedData[157], encodedData[3]);
    static final String EXTRA_CLASS_NAMES = decodeActivityString(47, -encodedData[157], encodedData[3]);
    static final String EXTRA_MESSAGES = decodeActivityString(155, 35, (seed & 0x17e));
    static final String EXTRA_TIME = decodeActivityString(158, -encodedData[16], 84);
}
