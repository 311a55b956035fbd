/*
 * Turns a message into a URL-ready token: encodeString XORs each byte with 6 and Base64-encodes
 * the result, then cleanURL runs nine regex replacements over it. Every pattern, replacement and
 * log text comes from activate, which rebuilds strings from the byte table, so the table,
 * baseOffset and the argument arithmetic in both methods must stay in step.
 */
package fenronor.pd.common.util;

import android.util.Log;

public class EncodingUtil {
    /**
     * activate reads entries here as successive character differences, and both public methods
     * also pass single entries as arguments, so changing any entry changes several built strings.
     */
    private static final byte[] encodedBytes = {
            101, 22, 3, 8, -13, -20, -13, -16, -13, -17, -13, -4, -37, -51, 21, -2, -11, -4, 11, -6,
            1, 78, -73, -5, 78, -69, -9, 11, -12, 11, -5, -5, 7, 71, -65, 65, -83, -1, 2, 9, -5, 7,
            57, 14, -80, 15, -17, 17, -12, 8, -15, 15, -13, -1, 83, -29, 29, -13, 2, -41, 11, -12,
            11, -5, -5, 7, 18, -31, 11, -3, -14, -17, -14, -15, -37, -51, 21, -2, -11, -4, 11, -6,
            1, 78, -29, 29, -14, -14, 49
    };

    /**
     * Not final; cleanURL subtracts small constants from it to form activate arguments, so a new
     * value changes those patterns and replacements.
     */
    private static int baseOffset = 87;

    public static String encodeString(String message) {
        String encodedString = null;
        try {
            // getBytes() uses the platform default charset, so non-ASCII input can give different
            // tokens on different devices.
            byte[] messageBytes = message.getBytes();
            int k = 0;
            // XOR with the same key is its own inverse, so applying it again to the decoded bytes
            // restores the message.
            byte masterKey = (byte) 6;
            // This local array hides the static table only inside the try; the catch block reads
            // the static table again.
            byte[] encodedBytes = new byte[messageBytes.length];
            for ( byte oneByte : messageBytes ) {
                byte b = (byte) (oneByte ^ masterKey);
                encodedBytes[k++] = b;
            }
            String encoded = Base64Coder.encodeToString(encodedBytes, false);
            encodedString = new String(encoded).trim();
        } catch ( Exception ex ) {
            Log.e(activate(encodedBytes[56], encodedBytes[18], encodedBytes[18] | 0x30),
                    activate(76, 45, encodedBytes[1]) + message
                            + activate(encodedBytes[43], -encodedBytes[28], encodedBytes[1]) + ex);
        }
        // encodedString stays null when the try block fails, and cleanURL still receives it.
        return cleanURL(encodedString);
    }

    public static String cleanURL(String encodedString) {
                // Each replaceAll works on the previous pass's output, so reordering the passes
                // can change the result.
                String cleanedURL = encodedString.
                        replaceAll(activate(encodedBytes[56], encodedBytes[20] - 1, encodedBytes[1]),
                                activate(-encodedBytes[67], encodedBytes[38], encodedBytes[38] | 0x19));
                cleanedURL = cleanedURL.
                        replaceAll(activate(encodedBytes[56], encodedBytes[20] - 1, (encodedBytes[20] - 1) | 0x22),
                                activate(-encodedBytes[44], encodedBytes[38], encodedBytes[38] | 0x19));
                cleanedURL = cleanedURL.
                        replaceAll(activate(encodedBytes[56], encodedBytes[20] - 1, (encodedBytes[20] - 1) | 0x1c),
                                activate(encodedBytes[21], encodedBytes[38], encodedBytes[38] | 0x19));
                cleanedURL = cleanedURL.
                        replaceAll(activate(encodedBytes[20] - 1, encodedBytes[20], baseOffset - 5),
                                activate(baseOffset - 5, encodedBytes[38], encodedBytes[38] | 0x19));
                cleanedURL = cleanedURL.
                        replaceAll(activate(encodedBytes[56], encodedBytes[20] - 1, -encodedBytes[12]),
                                activate(baseOffset - 3, encodedBytes[38], encodedBytes[38] | 0x19));
                cleanedURL = cleanedURL.
                        replaceAll(activate(encodedBytes[56], encodedBytes[20] - 1, (encodedBytes[20] - 1) | 0x30),
                                activate(encodedBytes[38], encodedBytes[38], encodedBytes[38] | 0x19));
                cleanedURL = cleanedURL.
                        replaceAll(activate(encodedBytes[56], encodedBytes[20] - 1, encodedBytes[88]),
                                activate(-encodedBytes[7], encodedBytes[38], encodedBytes[38] | 0x19));
                cleanedURL = cleanedURL.
                        replaceAll(activate(encodedBytes[56], encodedBytes[20] - 1, -encodedBytes[13]),
                                activate(encodedBytes[66], encodedBytes[38], encodedBytes[38] | 0x19));
                cleanedURL = cleanedURL.
                        replaceAll(activate(baseOffset - 5, encodedBytes[20] - 1, encodedBytes[20] - 1),
                                activate(encodedBytes[66], encodedBytes[20] - 1, (encodedBytes[20] - 1) | 0x55));
                return cleanedURL;

    }

    /**
     * Builds a string of lastIndex + 1 characters from the embedded byte table:
     * each character is the previous one minus the next table entry.
     */
    private static String activate(int start, int lastIndex, int value) {
        byte[] table = encodedBytes;
        // The first character is value + 10, whatever the table holds.
        value += 10;
        // For example, start 87 gives index 0, so the second character is the first minus
        // table[1].
        int index = 87 - start;
        int pos = 0;
        // A negative lastIndex throws NegativeArraySizeException here.
        byte[] byteArray = new byte[lastIndex + 1];
        if ( table == null ) {
            value = index - lastIndex;
        }
        while ( true ) {
            byteArray[pos] = (byte) value;
            index++;
            if ( pos++ == lastIndex ) {
                // This constructor sets the high byte of each char to 0, so each char is its byte
                // read as 0 to 255.
                return new String(byteArray, 0);
            }
            value = value - table[index];
        }
    }


}
