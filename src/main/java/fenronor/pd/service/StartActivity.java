package fenronor.pd.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Shows a consent dialog. Accept sends a home-screen shortcut broadcast, starts the service and
 * closes. Decline just closes.
 */
public class StartActivity extends Activity {
  public static final String TERMS_OF_USE = "By clicking on \"Accept\" you confirm that: \n\n1.\tYou will recieve a FindMyCar icon on your homepage. pressing it will allow you to always find your parked car...";
  
  /**
   * getIdentifier gets no default type or package, so fullName has to be a complete resource name
   * on its own. It returns 0 when nothing matches.
   */
  public int getResourseIdByName(String packageName, String resourceType, String resourceName) {
    String fullName = String.valueOf(packageName)
        + decodeString(encodedTable[15], encodedTable[15] | 0x5a, -encodedTable[13]) + resourceType
        + decodeString(encodedTable[15], encodedTable[15] | 0x5a, encodedTable[15]) + resourceName;
    return getApplicationContext().getResources().getIdentifier(fullName, null, null);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AlertDialog alertDialog = new AlertDialog.Builder(this)
    .create();
    // With seed 80, 80 & 0x3c = 16, and 16 | 0x4a = 90.
    int titleKey = seed & 0x3c;
    alertDialog.setTitle(decodeString(titleKey, titleKey | 0x4a, -encodedTable[4]));
    alertDialog.setMessage(decodeString(158, encodedTable[153], -encodedTable[64]));
    // setButton sets the positive button and setButton2 the negative one.
    alertDialog.setButton(decodeString(encodedTable[59], encodedTable[15], encodedTable[0]), new OnClickListener() {
      // This table and the decodeString below shadow the outer ones, so every call inside this
      // listener uses them.
      private static final byte[] encodedTable = {100, 109, -4, 109, 23, -3, 16, 18, 2, -47, 76, -2, -44, 79, -4, 23, 14,
              -3, 4, 12, -45, 42, 29, 31, -3, 8, 4, 29, -5, -7, 37, -34, 40, 27, 27, 5, 6, 7, 4, 8, 29, -5, 23, 0,
              24, 7, 4, 5, -44, 69, 15, 16, -5, 19, 16, -60, 65, 29, 6, 8, -7, -41, 79, -1, 17, 13, 12, -7, 28, 9,
              -60, 37, 15, 16, -5, 19, 16, 23, -3, 16, 18, 2, -47, 76, -2, -44, 79, -4, 23, 14, -3, 4, 12, -45,
              41, 44, -3, 17, 13, 7, 21, 15, -28, 28, 23, 14, -3, 4, 12, 22, 8, -53, 61, 23, 0, 24, 7, 4, 5, -44,
              72, -1, 30, 3, -1, 15, 7, 23, -58, 61, 12, 27, -1, 16, 9, -54, 37, 15, 15, 11, -9, 21, 10, 29, -2,
              -1, 17, 13, 12, -7, 28, 9, 24, -7, 32, -12, 11, 20, 3, 23, 0, 24, 7, 4, 5, -44, 69, 15, 16, -5, 19,
              16, -60, 65, 29, 6, 8, -7, -41, 79, -1, 17, 13, 12, -7, 28, 9, -60, 37, 4, 22, 9, 27, -3, -3, 24, 6,
              16, 7, -5, 12, 13, 15, 0, 19, 22, -12, 8, 27, 45, 15, 0, -58, 55, 54, -79, 45, 40, 27, 23, 0, 24, 7,
              4, 5, -44, 69, 15, 16, -5, 19, 16, -60, 61, 12, 27, -1, 16, 9, -54, 41, -2, 18, 15, 23, 0, 24, 7, 4,
              5, -44, 69, 15, 16, -5, 19, 16, -60, 65, 29, 6, 8, -7, -41, 79, -1, 17, 13, 12, -7, 28, 9, -60, 42,
              -3, 22, 2};
      private static int keyOffset = 0xb0;
      // Holds the enclosing activity for the calls in onClick.
      private StartActivity activity = StartActivity.this;

      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent shortcutintent = new Intent(decodeString(encodedTable[22], 0x69, encodedTable[30] - 1));

        ApplicationInfo info = activity.getApplicationInfo();

        shortcutintent.putExtra(decodeString(encodedTable[33], keyOffset | 0x40, encodedTable[33] - 1), decodeString(encodedTable[43],0xcd |encodedTable[43], encodedTable[123]));
        shortcutintent.putExtra(decodeString(encodedTable[122], encodedTable[122], -encodedTable[63]), false);
       
        ComponentName comp = new ComponentName(info.packageName, decodeString(encodedTable[33], encodedTable[43], encodedTable[4]));
        shortcutintent.putExtra(
            decodeString(encodedTable[33], encodedTable[30]+0x1 , encodedTable[68]),
            new Intent(decodeString(encodedTable[33], 0xd7, encodedTable[7]))
                .setComponent(comp));
        Parcelable iconResource = ShortcutIconResource.fromContext(activity.getApplicationContext(), activity.getResourseIdByName(
            activity.getApplicationContext().getPackageName(),
            decodeString(encodedTable[122], 0x94 ,encodedTable[43]),
            decodeString(encodedTable[154], 0xc5, -encodedTable[63])));
        
       
        shortcutintent.putExtra(decodeString(encodedTable[33], 0x80 |encodedTable[33], 0x23), iconResource);
        // The shortcut broadcast is sent before the service starts and before the activity
        // finishes.
        activity.sendBroadcast(shortcutintent);
        Intent startServiceIntent = new Intent(
                decodeString(encodedTable[33], encodedTable[120] + 1, encodedTable[44] + 1));
        startServiceIntent
            .setClassName(activity.getPackageName(), MobilityService.class.getName());
        activity.startService(startServiceIntent);
        activity.finish();
      }
      
      // Decodes a string from the delta-encoded table.
      private static String decodeString(int valueKey, int indexKey, int lengthKey) {
          int length = lengthKey + 8;
          int currIndex = 0;
          int tableIndex = indexKey + 4;
          byte[] table = encodedTable;
          int value = valueKey + 70;
          byte[] decodedTableValues = new byte[length];
          int previous = 0;
          int delta = 0;
          boolean emit;
          if (table == null) {
            previous = tableIndex;
            delta = length;
            emit = false;
          } else {
            emit = true;
          }
          while (true) {
            if (emit) {
              decodedTableValues[currIndex++] = (byte) value;
              if (currIndex == length) {
                // With hibyte 0, each byte becomes the char 0-255 of the same value, with no
                // charset applied.
                return new String(decodedTableValues, 0);
              }
              previous = value;
              delta = table[tableIndex];
              emit = false;
              continue;
            }
            tableIndex++;
            value = previous + delta - 10;
            emit = true;
          }
      }
    });
    alertDialog.setButton2(decodeString(encodedTable[5], encodedTable[47] , encodedTable[67] - 1), new OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        StartActivity.this.finish();
      }
    });
    alertDialog.show();
  }

  // Decodes a string from the delta-encoded table.
  private static String decodeString(int lengthKey, int indexKey, int valueKey) {
    byte[] table = encodedTable;
    int i = 0;
    int length = lengthKey + 1;
    int tableIndex = 184 - 2*indexKey;
    int value = valueKey + 47;
    byte[] decoded = new byte[length];
    int previous = 0;
    int delta = 0;
    boolean emit;
    if (table == null) {
      previous = value;
      delta = tableIndex;
      emit = false;
    } else {
      emit = true;
    }
    while(true){
      if (emit) {
        decoded[i++] = (byte) value;
        if (i == length)
          return new String(decoded, 0);
        previous = value;
        delta = table[tableIndex];
        emit = false;
        continue;
      }
      tableIndex++;
      value = previous - delta;
      emit = true;
    }
  }
  
  /**
   * Only read through seed & 0x3c in onCreate.
   */
  private static int seed = 80;
  private static final byte[] encodedTable = {18, 60, 7, -33, -29, 6, -2, -9, -5, 14, 69, -33, -38, -11, 13, 0, -8, 8, -9, -6,
          -33, 2, -9, 3, -5, 9, -55, 89, -67, -9, 3, 6, -8, 2, -5, 7, 71, -79, 1, 78, -2, -31, -34, 0, -2, -11, -4,
          82, 2, -89, 10, -6, 85, -67, -12, 1, 8, -3, -9, 5, 77, -84, 12, 7, -19, 58, 26, 22, 0, -39, 3, 37, -80, -22,
          -6, 85, -87, 14, -3, 0, 76, -82, 13, 2, -6, 4, -17, 17, 69, -65, 65, -38, -35, -5, 10, 23, -44, 54, -30,
          -17, 82, -73, 6, -12, 1, 78, -79, 1, 78, -89, 10, -6, 3, 82, -72, -7, 2, 8, -11, 15, -6, 2, 55, 14, -80, -2,
          13, -14, 0, 10, -5, 7, 71, -73, -11, 84, -87, 14, -3, 0, 76, -65, -11, 0, -3, -8, 87, -89, 10, -6, 85, -84,
          5, 79, -65, -11, -11, 22, -24, 6, 83, -70, -3, -5, 10, 68, -89, 10, -6, 3, 82, -80, 15, -17, 7, 6, 1, 68,
          -67, 2, -17, 68, 0, 0, -34, 0, -2, -11, -4};
}
