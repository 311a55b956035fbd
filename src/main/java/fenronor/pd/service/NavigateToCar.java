/*
 * A screen with no layout that, on every resume, starts MobilityService in this package with an
 * intent whose action is ACTION, then closes itself. ACTION is built once at class load by
 * decodeCarString from the encodedData table.
 */
package fenronor.pd.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class NavigateToCar extends Activity {

    private static final byte[] encodedData = { 
        121, 5, -104, -58, 7, -19, 0, 2, -14, -63, 60, -18, -60, 63, -20, 7, 
        -2, -19, -12, -4, -61, 25, 28, -19, 1, -3, -9, 5, -1, -44, 12, 7, 
        -2, -19, -12, -4, 7, -19, 0, 2, -14, -63, 60, -18, -60, 63, -20, 7, 
        -2, -19, -12, -4, -61, 26, -19, 15, -19, -8, -12, 13, -21, 20, -17, -11, 
        10, -34, -8, 11
};    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(ACTION);

        // Setting the class name explicitly sends the intent to MobilityService in this package.
        intent.setClassName(getPackageName(), MobilityService.class.getName());

        startService(intent);

        // Closing in onResume means the activity never stays visible.
        finish();
    }

    /**
     * Builds a string of 33 minus 4 times lengthParam bytes. The first byte is 97 minus 2 times
     * valueParam, and each later byte is the previous byte plus a table entry plus 6. Entries are
     * read from dataIndex plus 5 onward, because the index is raised by 4 and then by 1 before
     * each read.
     */
    private static String decodeCarString(int dataIndex, int lengthParam, int valueParam) {
        int outIndex = 0;
        int value = 97 - 2*valueParam;
        byte data[] = encodedData;
        int lastIndex = 33 - 4*lengthParam;
        dataIndex += 4;
        byte out[] = new byte[lastIndex];
        lastIndex--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if(data == null)
        {
            previous = dataIndex;
            delta = value;
            emit = false;
        } else
        {
            emit = true;
        }

        do
        {
            if(emit)
            {
                dataIndex++;
                out[outIndex] = (byte)value;
                if(outIndex++ == lastIndex)
                    return new String(out, 0);
                previous = value;
                delta = data[dataIndex];
                emit = false;
            } else
            {
                value = previous + delta + 6;
                emit = true;
            }
        } while(true);
    }


    /** The action of the intent that starts the service. */
    static final String ACTION = decodeCarString(31, encodedData[6], encodedData[6]);
}
