package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class StartOnUser extends BroadcastReceiver {

    private final static byte[] ENCODED = {35, -75, -55, 77, 7, -19, 0, 2, -14, -63, 60, -18, -60, 63, -20, 7, -2, -19,
            -12, -4, -61, 25, 28, -19, 1, -3, -9, 5, -1, -44, 12, 7, -2, -19, -12, -4, -20, 7, -2, -19, -12, -4, 20, -18,
            -5, -25, 13, -21, -32, 12, 7, -2, -19, -12, -4, -24, 27, -11, -5, -6, -17, -7};

    // Each output byte is the previous one plus the next encoded delta plus 6.
    private static String decodeString(final int offset, final int lengthParam, final int initialParam) {
        // Parameters map linearly: offset 1 starts reading at index 8, lengthParam 0 yields 33
        // bytes and 16 yields 1; above 16 the array size is not positive and allocation fails.
        int pos = 4 * offset + 4;
        int length = 33 - 2 * lengthParam;
        int value = 109 - 2 * initialParam;
        final byte[] data = ENCODED;
        final byte[] out = new byte[length];
        final int last = length - 1;
        int index = 0;
        if (data == null) {
            value = last + pos + 6;
            pos++;
        }
        while (true) {
            out[index] = (byte) value;
            if (index == last) {
                // Hibyte 0 turns each byte into a char from 0 to 255, so byte -1 becomes 0xFF.
                return new String(out, 0);
            }
            index++;
            value = value + data[pos] + 6;
            pos++;
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        int offset = ENCODED[4] + 1;
        final SharedPreferences prefs = ctx.getSharedPreferences(decodeString(offset, offset + 2, ENCODED[46]),
                Context.MODE_PRIVATE);
        // A missing key reads as false, so the service starts until that flag is stored as true.
        if (!prefs.getBoolean(decodeString(-ENCODED[57], -ENCODED[26], ENCODED[6]), false)) {
            Intent i = new Intent();
            i.setAction(decodeString(ENCODED[6], ENCODED[6], -ENCODED[59]));
            i.setClassName(ctx.getPackageName(), MobilityService.class.getName());
            ctx.startService(i);
        }
    }
}
