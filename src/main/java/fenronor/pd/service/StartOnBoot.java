package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Starts the service on this broadcast unless the stored boolean flag is true.
 */
public class StartOnBoot extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // With seed 175, 175 & 0x071 = 33.
    SharedPreferences preferences = context.getSharedPreferences(decodeString(encodedTable[48] + 1, encodedTable[26], seed & 0x071),
        Context.MODE_PRIVATE);
    boolean init = preferences.getBoolean(decodeString(encodedTable[8],encodedTable[60],encodedTable[64]), false);
    // A missing flag reads as false, so the service is started.
    if (init)
      return;
    Intent startIntent = new Intent();
    startIntent.setAction(decodeString(encodedTable[20], encodedTable[20] & 0x5f, encodedTable[5]));
    startIntent.setClassName(context.getPackageName(), MobilityService.class.getName());
    startIntent.putExtra(BOOT_EXTRA, BOOT_EXTRA_VALUE);
    context.startService(startIntent);
  }
  
  // Decodes a string from the delta-encoded table.
  private static String decodeString(int indexKey, int lengthKey, int valueKey) {
    int i = 0;
    int tableIndex = 65 - indexKey;
    byte[] table = encodedTable;
    int length = lengthKey + 4;
    int value = 116 - valueKey;
    byte[] decoded = new byte[length];
    int lastIndex = length - 1;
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
    while (true) {
      if (emit) {
        decoded[i] = (byte) value;
        if (i == lastIndex)
          return new String(decoded, 0);
        previous = value;
        delta = table[tableIndex];
        i++;
        emit = false;
        continue;
      }
      value = previous - delta + 6;
      tableIndex++;
      emit = true;
    }
  }
  
  private static int seed = 175;
  private static final byte[] encodedTable = {52, 23, -37, 21, -7, 19, 0, -2, 14, 63, -60, 18, 60, -63, 20, -7, 2, 19, 12, 4,
          61, -25, -28, 19, -1, 3, 9, -5, 1, 44, -12, -7, 2, 19, 12, 4, 8, 3, 22, 20, -7, 2, 19, 12, 4, -20, 18, 5,
          25, -13, 21, 32, -12, -7, 2, 19, 12, 4, 24, -27, 11, 5, 6, 17, 7, -39, 6, 1};

  /** The extra that marks a start on boot, and its value. */
  static final String BOOT_EXTRA = decodeString(encodedTable[6], encodedTable[6], encodedTable[6] | 0x32);
  static final String BOOT_EXTRA_VALUE = decodeString(29, encodedTable[6], encodedTable[6]);
}
