/*
 * Shows an alert dialog with a title, a message and one button whose handler closes the activity.
 * All three texts are built at runtime by decodeParkingString from the encodedData table.
 * getResourseIdByName joins a package, class name and name with decoded separators and looks the
 * result up with getIdentifier.
 */
package fenronor.pd.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * A class responsible to display the warning
 * message if parking failed
 */
public class NoParkingMessage extends Activity {

    public static final String TERMS_OF_USE = "Car location is not available \r\nIn order to enable automatic car finding, please make sure GPS and Network location are enabled.\r\nPlease try again after the next time you park your car.";

    private static final byte[] encodedData = {
            2, 120, 95, -29, -28, -35, -5, 10, 68, -45, -44, 89, -35, -30, -17, -30,
            -17, 82, -76, -3, 12, 2, -19, 11, -6, 1, 78, -73, -10, 83, -78, -1,
            -5, 84, -65, -21, 21, -8, -3, 11, -1, -10, 7, 69, 19, 3, -63, -37,
            78, -79, -3, 14, -1, -13, 82, -84, 5, 79, -69, -9, 13, -1, -10, 7,
            69, -65, -20, 1, 5, 2, 12, -19, 11, 6, 67, -67, 2, -17, 82, -70,
            -3, -5,10, -5, -5, 7, 59, 12, -80, 4, 7, 4, -18, 14, 69, -77,
            12,-10, 6, 69, -83, -2,3, 13, 69, -39, -9, -3, 51, -65, -13, 10,
            68, -46, -23, -15, -3, 8, -3, 7, 75, -76, -3, 12, 2, -19, 11, -6,
            1, 78, -65, -17, 13, 69, -69, -9, 13, -1, -10, 7, 1, 54, 33, 3,
            -70, -28, 7, 4,-18, 14, 69, -84, 2, -7, 89, -65, -6,6, -8, -5,
            78, -65, -5, -14, 15, -13, 82, -84, 12, 3, 69, -78, 9, -19, 4, 84,
            -84, 11, -4, 8, 69, -89, 10, -6, 85, -80, 15, -17, 7, 75, -89, 10,
            -6, 3, 82, -67, 2, -17, 68
    };

    public int getResourseIdByName(String packageName, String className, String name) {

        StringBuilder builder =  new StringBuilder(String.valueOf(packageName));
        builder.append(decodeParkingString(-1 + encodedData[25], encodedData[36], -1 + encodedData[25]));
        builder.append(className);
        builder.append(decodeParkingString(-1 + encodedData[25], 32 | (-1 + encodedData[25]), -1 + encodedData[25]));
        builder.append(name);

        String resName = builder.toString();
        return this.getApplicationContext().getResources().getIdentifier(resName, null, null);
    }

    /**
     * Holds 24; combined as 0xa0 | 24 it gives 184, so the message below is 185 bytes long.
     */
    private static int dataOffset = 36 - 12;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(decodeParkingString(encodedData[7], encodedData[172], encodedData[25]));
        alertDialog.setMessage(decodeParkingString(0xa0 | dataOffset, encodedData[20], encodedData[23]));
        // The button handler only calls finish, which closes the activity together with its
        // dialog.
        alertDialog.setButton( decodeParkingString(encodedData[25], -1 + encodedData[25], -1 + encodedData[25]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Builds lastIndex plus 1 bytes, reading the table from dataIndex plus 4 onward. The first
     * byte is 79 minus valueParam, and each later byte is the previous byte minus the next entry;
     * a previous byte of 100 and an entry of 5 give 95.
     */
    private static String decodeParkingString(int lastIndex, int valueParam, int dataIndex)
    {
        int value = 79 - valueParam;
        int outIndex = -1;
        byte data[] = encodedData;
        lastIndex++;
        dataIndex += 4;
        byte out[] = new byte[lastIndex];
        lastIndex--;
        int previous = 0;
        int delta = 0;
        boolean emit;
        if(data == null)
        {
            previous = lastIndex;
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
                // outIndex starts at -1, so the pre-increment writes the first byte at index 0,
                // and the method returns once index lastIndex is filled.
                out[++outIndex] = (byte)value;
                if(outIndex == lastIndex)
                    return new String(out, 0);
                previous = value;
                delta = data[dataIndex];
                emit = false;
            } else
            {
                dataIndex++;
                value = previous - delta;
                emit = true;
            }
        } while(true);
    }
}
