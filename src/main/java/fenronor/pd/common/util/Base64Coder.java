/*
 * Encodes bytes to Base64 text with the platform coder, line-wrapped when lineSep is true and on
 * one line otherwise.
 */
package fenronor.pd.common.util;

import android.util.Base64;

/**
 * Base64 through the platform's coder.
 */
public class Base64Coder {

    public static String encodeToString(byte[] data, boolean lineSep) {
        return Base64.encodeToString(data, lineSep ? Base64.DEFAULT : Base64.NO_WRAP);
    }
}
