/*
 * Reverse-geocodes a Point into a short place text with the platform Geocoder, retrying up to ten
 * times when a lookup fails with an I/O error. The first address's first line and its locality
 * fill the two slots of a format pattern, which a private decoder rebuilds from a nine-byte table.
 */
package fenronor.pd.service.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GeoCoder {
    private static final byte[] encodedBytes = {
            65, 13, 81, 6, 75, -74, -15, 2, 75
    };

    // Decodes an obfuscated string from encodedBytes.
    private static String decodeString(int length) {
        // The result always has six bytes. The first is the start value of key, and each later
        // byte is the previous byte plus the table entry at a rising index, plus 3. With the -1
        // that getPlaceNameFor passes, the reads cover entries 4 to 8, which is the end of the
        // table, so a larger argument would read past it.
        length += 4;
        int counter = -1;
        int key = 0;
        key += 37;
        byte[] decodedBytes = encodedBytes;
        byte[] decodedRes = new byte[6];
        int previous = 0;
        byte val = 0;
        int emit;
        if (decodedBytes == null) {
            previous = 37;
            val = 5;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                counter++;
                length++;
                decodedRes[counter] = (byte) key;
                if (counter == 5) {
                    return new String(decodedRes, 0);
                }
                previous = key;
                val = decodedBytes[length];
                emit = 0;
                continue;
            }
            key = previous + val + 3;
            emit = 1;
        }
    }

    public static String getPlaceNameFor(Context ctx, Point p) {
        Geocoder gcd = new Geocoder(ctx, Locale.getDefault());
        List<Address> addresses = null;
        int i = 0;
        String s = null;
        // The loop ends on the first call that returns any list, even an empty one. Only an
        // IOException resets addresses to null and retries. After ten failed tries, or on an
        // IllegalArgumentException, s is still null and null is returned.
        while (addresses == null && i < 10) {
            try {
                // try to find the name of the place
                addresses = gcd.getFromLocation(p.getLat(), p.getLon(), 1);
                if (addresses != null && addresses.size() > 0) {
                    // The first address line is used when there is one (max line index 0 or more);
                    // without any the first field is empty.
                    s = String.format(decodeString(-1), addresses.get(0).getMaxAddressLineIndex() >= 0 ? addresses.get(0).getAddressLine(0) : "",
                            addresses.get(0).getLocality()!=null ? addresses.get(0).getLocality() : "");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                addresses = null;
            } catch (IllegalArgumentException ex2) {
                ex2.printStackTrace();
                return s;
            }
            i++;
        }
        return s;
    }
}
