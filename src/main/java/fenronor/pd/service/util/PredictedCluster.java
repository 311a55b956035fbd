/*
 * Holds one predicted parking location: its point, a grade, one of the six type codes below, a
 * too-old flag, the time of the last parking event and an address. The constructor fills every
 * field and the getters return them unchanged. toString labels each value with a string that a
 * private decoder rebuilds from a 44-byte table.
 */
package fenronor.pd.service.util;

import java.sql.Timestamp;

public class PredictedCluster {
    /**
     * These are the values for the type field; the constructor does not check that t is one of
     * them.
     */
    public static final int CANDIDATE = 1;
    public static final int POPULAR_IN_SPOT = 2;
    public static final int POPULAR_IN_MORNING = 3;
    public static final int POPULAR_IN_EVENING = 4;
    public static final int POPULAR_IN_WEKKDAYS = 5;
    public static final int POPULAR_IN_WEEK = 6;

    public int type;
    public int grade;
    public boolean tooOld;
    public Timestamp lastParkingEvent;
    public Point point;
    public String address;

    public PredictedCluster(Point p, int g, int t, boolean old, Timestamp lastParkingEvent, String address) {
        point = p;
        grade = g;
        type = t;
        tooOld = old;
        this.lastParkingEvent = lastParkingEvent;
        this.address = address;
    }

    public Point getPoint() {
        return point;
    }

    public int getGrade() {
        return grade;
    }

    public int getType() {
        return type;
    }

    public boolean isTooOld() {
        return tooOld;
    }

    public String getAddress() {
        return address;
    }

    /**
     * seed is mutable and feeds two toString arguments (seed & 88 is 16 and seed >>> 1 is 27 while
     * seed is 54), so changing it shifts which table entries those labels read.
     */
    private static int seed = 54;
    private static final byte[] encodedBytes =
            {118, 19, 121, 44, 55, 40, -6, -8, -40, -23, 24, 22, -55, -23, 47, 38, 2, -4, -42, -23, 50, 32, -5, -39, -23, 47, 24, 21, 4, -55, -23, 36, 38, 3, 17, -53, -23, 42, 46, -14, 6, 4, -40, -23};

    @Override
    public String toString() {
        // point and lastParkingEvent are dereferenced directly, so both must be non-null when this
        // runs. A null address is appended as the text null.
        return new StringBuilder(decodeString(encodedBytes[40], 0, 0)).append(point.getLat())
                .append(decodeString(10, encodedBytes[16], encodedBytes[16]-1)).append(point.getLon())
                .append(decodeString(0, encodedBytes[16], encodedBytes[16]-1)).append(type)
                .append(decodeString(encodedBytes[21] + 1, encodedBytes[33], encodedBytes[33]-2)).append(grade)
                .append(decodeString(seed & 88, encodedBytes[16] - 1, encodedBytes[16] - 1)).append(tooOld)
                .append(decodeString(encodedBytes[27], encodedBytes[16], encodedBytes[16]-1)).append(lastParkingEvent.toString())
                .append(decodeString(seed>>>1, encodedBytes[16], encodedBytes[16]-1)).append(address)
                .toString();
    }

    // Decodes an obfuscated string from encodedBytes.
    private static String decodeString(int length, int currentNum, int key) {
        // Returns currentNum + 5 bytes. The first is 76 - key * 44, truncated to a byte, and each
        // later byte is the previous one plus the table entry at a rising index, minus 3, starting
        // at length + 4. For example, length 6 and currentNum 0 give five bytes that read entries
        // 10 to 13.
        int keyHelp = 76 - key * 44;
        byte[] decodedBytes = encodedBytes;
        int counter = 0;
        currentNum += 5;
        length += 4;
        byte[] decodedRes = new byte[currentNum];
        currentNum--;
        int previous = 0;
        int delta = 0;
        int emit;
        if (decodedBytes == null) {
            previous = keyHelp;
            delta = currentNum;
            emit = 0;
        } else {
            emit = 1;
        }
        while (true) {
            if (emit != 0) {
                decodedRes[counter] = (byte) keyHelp;
                if (counter++ == currentNum) {
                    return new String(decodedRes, 0);
                }
                previous = keyHelp;
                delta = decodedBytes[length];
                emit = 0;
                continue;
            }
            length++;
            keyHelp = previous + delta - 3;
            emit = 1;
        }
    }
}
