/*
 * Keeps one shared set of string key/value settings in a java.util.Properties and offers typed
 * getters and setters that turn numbers and booleans into text and back. Callers get the single
 * object through getInstance, change values in memory, then persist them with SaveToFile or
 * restore them with ReadFromFile. Both file methods use the app's private file whose name, like
 * the charset used by the string methods, is built at run time by decodeString. The static
 * FileOperation flag is set to true when a file method starts and back to false on its way out.
 */
package fenronor.pd.service.data;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class GeneralData {

    private static GeneralData instance = null;
    /**
     * Static and public, so any code can read it, and every path through SaveToFile and
     * ReadFromFile ends by resetting it.
     */
    public static boolean FileOperation = false;
    /**
     * Built with the same decodeString arguments that SaveToFile and ReadFromFile pass, so it
     * holds the same text as the name those methods open.
     */
    private final String fileName;

    private Properties properties = new Properties();

    /**
     * Entries act both as step values for decodeString and as its arguments (cipherTable[9]), so
     * editing one entry can change several decoded strings at once.
     */
    private static final byte[] cipherTable = {35, -75, -55, 77, 10, 23, 34, -2, -21, 0, 18, -4,
            26, -2, 49, -20, -10, 28, 60, -61, 5, 13};

    /**
     * The context is not kept; the file methods take their own context on each call.
     */
    private GeneralData(Context context) {
        fileName = decodeString(cipherTable[9], 1 + cipherTable[9], 1 + cipherTable[9]);
        FileOperation = false;
    }

    /**
     * Only the first call builds the object, and later calls return it whatever context they pass.
     */
    public static GeneralData getInstance(Context context) {
        if (instance == null) {
            instance = new GeneralData(context);
        }
        return instance;
    }

    /**
     * The default goes through Integer.toString and is parsed back, so only a stored value that is
     * not an integer can make this throw NumberFormatException.
     */
    public int getInt(String key, int defaultValue) {
        return Integer.valueOf(properties.getProperty(key, Integer.toString(defaultValue)));
    }

    /**
     * The key must exist: getProperty yields null for an absent key, and Integer.valueOf(null)
     * throws NumberFormatException.
     */
    public int getInt(String key) {
        return Integer.valueOf(properties.getProperty(key));
    }

    public void setInt(String key, int value) {
        properties.setProperty(key, Integer.toString(value));
    }

    public long getLong(String key, long defaultValue) {
        return Long.valueOf(properties.getProperty(key, Long.toString(defaultValue)));
    }

    public long getLong(String key) {
        return Long.valueOf(properties.getProperty(key));
    }

    public void setLong(String key, long value) {
        properties.setProperty(key, Long.toString(value));
    }

    /**
     * An absent key gives defaultValue, while a stored empty string is returned unchanged.
     */
    public String getString(String key, String defaultValue) {

        if (properties.getProperty(key) == null)
            return defaultValue;
        else

            return properties.getProperty(key);
    }

    public void setString(String key, String value) {
        properties.setProperty(key, value);
    }

    public Float getFloat(String key, float defaultValue) {
        return Float.valueOf(properties.getProperty(key, Float.toString(defaultValue)));
    }

    /**
     * An absent key makes Float.valueOf(null) throw NullPointerException.
     */
    public Float getFloat(String key) {
        return Float.valueOf(properties.getProperty(key));
    }

    public void setFloat(String key, Float value) {
        properties.setProperty(key, Float.toString(value));
    }

    public Double getDouble(String key, double defaultValue) {
        return Double.valueOf(properties.getProperty(key, Double.toString(defaultValue)));
    }

    public Double getDouble(String key) {
        return Double.valueOf(properties.getProperty(key));
    }

    public void setDouble(String key, Double value) {
        properties.setProperty(key, Double.toString(value));
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.valueOf(properties.getProperty(key, Boolean.toString(defaultValue)));
    }

    public boolean getBoolean(String key) {
        // An absent key gives false, because Boolean.valueOf returns true only for "true",
        // ignoring case.
        return Boolean.valueOf(properties.getProperty(key));
    }

    public void setBoolean(String key, boolean value) {
        properties.setProperty(key, Boolean.toString(value));
    }

    /**
     * Properties.load merges: loaded keys overwrite entries of the same name and other entries
     * stay, and on an error the keys read so far remain.
     */
    public void loadFromString(String data) {
        try {
            properties.load(new ByteArrayInputStream(data.getBytes(decodeString(1 + cipherTable[9],
                    cipherTable[9], cipherTable[9]))));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String saveToString() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            // store writes comment lines, including a timestamp, before the escaped entries, and
            // the empty string is returned whenever encoding fails.
            properties.store(stream, "");
            return stream.toString(decodeString(1 + cipherTable[9], cipherTable[9], cipherTable[9]));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void SaveToFile(Context context) {

        try {
            FileOperation = true;
            // MODE_PRIVATE replaces any earlier content rather than appending to it.
            FileOutputStream out = context.openFileOutput(
                    decodeString(cipherTable[9], 1 + cipherTable[9], 1 + cipherTable[9]),
                    Context.MODE_PRIVATE);

            try {
                out.write(saveToString().getBytes());
            } finally {
                // The finally block closes the stream and lowers the flag even if the write
                // throws.
                out.close();
                FileOperation = false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOperation = false;
    }

    public void ReadFromFile(Context context) {
        try {
            FileOperation = true;
            FileInputStream in = context.openFileInput(
                    decodeString(cipherTable[9], 1 + cipherTable[9], 1 + cipherTable[9]));
            try {
                // Loading merges into the current properties, so keys that are absent from the
                // file keep their in-memory values.
                properties.load(in);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                FileOperation = false;
            }
        } catch (FileNotFoundException e) {
            // no saved data yet
        }

        FileOperation = false;
    }

    // Decodes a string kept in cipherTable.
    private static String decodeString(int first, int second, int count) {
        // The start index into cipherTable depends on first and the first character value on
        // second, and count sets the result length.
        int idx = 8 - 4 * first;
        int cur = 85 - second * 14;
        byte[] array = cipherTable;
        // The length is count * 10 + 5, so a count of 2 gives 25 bytes, and keys are read from idx
        // upward, one fewer than the length.
        byte[] result = new byte[count * 10 + 5];
        int index = -1;
        boolean getNext = false;
        while (true) {
            if (getNext) {
                int curKey = array[idx];
                // Each step subtracts the next table entry and adds 9, and the (byte) cast keeps
                // only the low 8 bits.
                cur = cur - curKey + 9;
                idx++;
                getNext = false;
            } else {
                index++;
                result[index] = (byte) cur;
                if (index == count * 10 + 5 - 1)
                    return new String(result, 0);
                getNext = true;
            }
        }
    }
}
