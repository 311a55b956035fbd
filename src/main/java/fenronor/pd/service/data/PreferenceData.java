/*
 * Keeps named settings, state values and counters in a java.util.Properties table and exposes each
 * one through typed getters and setters for long, int, double, float and boolean values. Each
 * accessor builds its property key when it is called, by passing arguments drawn from
 * encodedBytes, keySeed and literals to decodeString, and most getters build a default value the
 * same way. A getter and its setter reach the same entry only because they pass identical
 * arguments. Values are stored as toString text and parsed back with valueOf. saveToString and
 * loadFromString turn the whole table into text and back, using a charset name that decodeString
 * also produces.
 */
package fenronor.pd.service.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Properties;

public class PreferenceData {

    /**
     * Holds every value as a string under a decoded key. It starts empty, so a getter that passes
     * no default fails until a setter or loadFromString has filled its key.
     */
    private Properties properties = new Properties();
    
    /**
     * Public key names for callers. The accessors below don't read these constants and build their
     * keys through decodeString, so renaming a constant doesn't change what is stored.
     */
    public final static String DATA_LAST_ACTIVITY_TIME = "dataLastActivityTime";
    public final static String DATA_ELLAPSED_TIME = "dataEllapsedTime";
    public final static String DATA_STATE_VARS_ALGORITHM_STATE = "dataStateVarsAlgorithmState";
    public final static String DATA_STATE_VARS_LASTALGORITHM_STATE = "dataStateVarsLastAlgorithmState";
    public final static String DATA_STATE_VARS_PARKING_SPOT_LAT = "dataStateVarsParkingSpotLat";
    public final static String DATA_STATE_VARS_PARKING_SPOT_LONG = "dataStateVarsParkingSpotLong";
    public final static String DATA_STATE_VARS_TOTAL_ON_TIME = "dataStateVarsTotalOnTime";
    public final static String DATA_STATE_VARS_TOTAL_GPS_TIME = "dataStateVarsTotalGpsTime";
    public final static String DATA_STATE_VARS_PARKING_TIME = "dataStateVarsParkingTime";
    public final static String DATA_STATE_VARS_PARKING_STORED = "dataStateVarsParkingStored";
    public final static String DATA_STATE_VARS_MAX_DISTANCE_FROM_CAR = "dataStateVarsMaxDistanceFromCar";
    public final static String DATA_STATE_VARS_TIME_SINCE_MAYBE_PARKED = "dataStateVarsTimeSinceMaybeParked";
    public final static String DATA_STATE_VARS_WALKING_WAS_DETECTED = "dataStateVarsWalkingWasDetected";
    public final static String DATA_STATE_VARS_BEFORE_DRV_TIME_OUT = "dataStateVarsBeforeFDrvTomeOut";
    public final static String DATA_STATE_VARS_APPROACHING_REPORTED_CTR = "dataStateVarsApproachingReportedCtr";
    public final static String DATA_STATE_VARS_LAST_KNOWN_DISTANCE_FROM_CAR = "dataStateVarsLastKnownDistanceFromCar";
    public final static String DATA_STATE_VARS_MINIMAL_DISTANCE_FROM_CAR = "dataStateVarsMinimalDistanceFromCar";
	
	// Values Keys.
	public final static String POWER_CONSAMPTIONS_MIN = "powerConsamptionsMin";
	public final static String POWER_CONSAMPTIONS_MAX = "powerConsamptionsMax";
	public final static String ACC_WORK_IN_STANDBY = "accWorkInStandby";
	public final static String CAR_BLUETOOTH_PRESENT = "carBlueToothPresents";	
	public final static String POWER_CONSAMPTIONS_AVERAGE = "powerConsamptionsAverage";

    private long cachedLastActivityTimeUnused = 0;
    private long cachedEllapsedTimeUnused = 0;
    private long cachedServiceTimeUnused = 0;
    
    // Handle Data values.
    public long getDataLastActivityTime() {
    	// No default is passed here, so a missing key gives null and Long.valueOf then throws
    	// NumberFormatException. The three key arguments must match the setter's exactly.
    	String data = properties.getProperty(decodeString(encodedBytes[5], 189, 55));
    	return Long.valueOf(data);
    }
    public void setDataLastActivityTime(long value) {
    	// Stores the decimal text of value, which the getter on the same key parses back.
    	properties.setProperty(decodeString(encodedBytes[5], 189, 55), Long.toString(value));
    }    
    public long getDataEllapsedTime() {
    	String data = properties.getProperty(decodeString(encodedBytes[453], 123, 55));
    	return Long.valueOf(data);    	
    }
    public void setDataEllapsedTime(long value) {
    	properties.setProperty(decodeString(encodedBytes[453], 123, 55), Long.toString(value));    	    	
    }
        
    // State variables getters and setters.   
    public int getDataStateVarsAlgorithmState() {
    	// The second decodeString call builds the default used when the key is absent, and it
    	// depends on keySeed. The key length comes from a negated table byte, which must be zero
    	// or more for decodeString to return.
    	String data = properties.getProperty(decodeString(-encodedBytes[261], 280, 55), decodeString(encodedBytes[81], keySeed | 0x21, encodedBytes[138]));
    	return Integer.valueOf(data);  
    }
    public void setDataStateVarsAlgorithmState(int value) {
    	// Uses the same three arguments as the getter; changing only one side would split reads
    	// and writes across two keys.
    	properties.setProperty(decodeString(-encodedBytes[261], 280, 55), Integer.toString(value));
    }
    public int getDataStateVarsLastAlgorithmState() {
    	String data = properties.getProperty(decodeString(encodedBytes[38], 334, 55), decodeString(encodedBytes[81], keySeed | 0x21, encodedBytes[138]));
    	return Integer.valueOf(data);      	
    }    
    public void setDataStateVarsLastAlgorithmState(int value) {    	
    	properties.setProperty(decodeString(encodedBytes[38], 334, 55), Integer.toString(value));
    }
    public double getDataStateVarsParkingSpotLat()  {
    	String data = properties.getProperty(decodeString(-encodedBytes[261], 231, 55), decodeString(encodedBytes[81], keySeed | 0x21, encodedBytes[138]));
    	return Double.valueOf(data);      	    	
    }
    public void setDataStateVarsParkingSpotLat(double value) {
    	properties.setProperty(decodeString(-encodedBytes[261], 231, 55), Double.toString(value));
   }
    public double getDataStateVarsParkingSpotLong() {
    	String data = properties.getProperty(decodeString(encodedBytes[236], 413, 55), decodeString(encodedBytes[81], keySeed | 0x21, encodedBytes[138]));    	
    	return Double.valueOf(data);
    }
    public void setDataStateVarsParkingSpotLong(double value) {
    	properties.setProperty(decodeString(encodedBytes[236], 413, 55), Double.toString(value));
    }    
    public long getDataStateVarsTotalOnTime() {
    	String data = properties.getProperty(decodeString(encodedBytes[54], 357, 55), decodeString(encodedBytes[81], keySeed | 0x21, encodedBytes[138]));
    	return Long.valueOf(data);     	
    }
    public void setDataStateVarsTotalOnTime(long value) {
    	properties.setProperty(decodeString(encodedBytes[54], 357, 55), Long.toString(value));
    }
    public long getDataStateVarsTotalGpsTime() {
    	String data = properties.getProperty(decodeString(encodedBytes[140], 304, 55), decodeString(encodedBytes[81], keySeed | 0x21, encodedBytes[138]));
    	return Long.valueOf(data);      	
    }
    public void setDataStateVarsTotalGpsTime(long value) {
    	properties.setProperty(decodeString(encodedBytes[140], 304, 55), Long.toString(value));
    }
    public long getDataStateVarsParkingTime() {    	
    	// The length argument is keySeed | 0x134, so this key moves if keySeed changes, and 599
    	// minus that value must still be a valid start index into encodedBytes.
    	String data = properties.getProperty(decodeString(encodedBytes[54], keySeed | 0x134, 55), decodeString(encodedBytes[81], keySeed | 0x21, encodedBytes[138]));
    	return Long.valueOf(data);  
    }
    public void setDataStateVarsParkingTime(long value) {
    	properties.setProperty(decodeString(encodedBytes[54], keySeed | 0x134, 55), Long.toString(value));
    }   
    public int getDataStateVarsParkingStored() {
    	String data = properties.getProperty(decodeString(-encodedBytes[512], 487, 55), decodeString(encodedBytes[81], keySeed | 0x21, encodedBytes[138]));
    	return Integer.valueOf(data);
    }
    public void setDataStateVarsParkingStored(int value) {    	
    	properties.setProperty(decodeString(-encodedBytes[512], 487, 55), Integer.toString(value));
    }
    public int getDataStateVarsMaxDistanceFromCar() {    	
    	String data = properties.getProperty(decodeString(encodedBytes[38], 559, 55), decodeString(encodedBytes[81], keySeed | 0x21, encodedBytes[138]));
    	return Integer.valueOf(data);  
    }    
    public void setDataStateVarsMaxDistanceFromCar(int value) {
       	properties.setProperty(decodeString(encodedBytes[38], 559, 55), Integer.toString(value));
    }
    public long getDataStateVarsTimeSinceMaybeParked() {
    	// One negated byte serves as the key length, the length argument and, with its low bits
    	// set by | 0x17, the offset, so all three shift together if that table entry changes.
    	int index = -encodedBytes[472];
    	String data = properties.getProperty(decodeString(index, index, index | 0x17), decodeString(encodedBytes[81], keySeed | 0x21, encodedBytes[138]));
    	return Long.valueOf(data);
    }
    public void setDataStateVarsTimeSinceMaybeParked(long value) {
    	int index = -encodedBytes[472];
    	properties.setProperty(decodeString(index, index, index | 0x17), Long.toString(value));    	
    }
    public boolean getDataStateVarsWalkingWasDetected() {    	
    	byte index = encodedBytes[81];
    	// Boolean.valueOf never throws: null and any text other than a case-insensitive "true"
    	// give false.
    	String data = properties.getProperty(decodeString(encodedBytes[38], 170, 55), decodeString(index, index | 0x51, 57));
    	return Boolean.valueOf(data);  
    }
    public void setDataStateVarsWalkingWasDetected(boolean value) {
    	properties.setProperty(decodeString(encodedBytes[38], 170, 55), Boolean.toString(value));
    }
    public int getDataStateVarsBeforeFDrvTomeOut() {
    	byte index = encodedBytes[138];
    	// This default uses index | 0x22f as its length argument and encodedBytes[80] as its
    	// offset, the same form the service time getters use.
    	String data = properties.getProperty(decodeString(encodedBytes[206], 386, 55), decodeString(index, index | 0x22f, encodedBytes[80]));
    	return Integer.valueOf(data);      	
    }
    public void setDataStateVarsBeforeFDrvTomeOut(int value) {
    	properties.setProperty(decodeString(encodedBytes[206], 386, 55), Integer.toString(value));    	
    }
    public int getDataStateVarsApproachingReportedCtr() {
    	byte index = encodedBytes[138];
    	// The negated byte is the length argument, so 599 minus it picks where the key's deltas
    	// start.
    	String data = properties.getProperty(decodeString(encodedBytes[357], -encodedBytes[1], 55), decodeString(index, index | 0x22f, encodedBytes[80]));
    	return Integer.valueOf(data);      	    	
    }    
    public void setDataStateVarsApproachingReportedCtr(int value) {    	
    	properties.setProperty(decodeString(encodedBytes[357], -encodedBytes[1], 55), Integer.toString(value));
    }    
    public int getDataStateVarsLastKnownDistanceFromCar() {
    	// Subtracting one makes the key one character shorter than the byte alone would, because
    	// decodeString returns first-argument-plus-one characters.
    	String data = properties.getProperty(decodeString(encodedBytes[26] - 1, 595, 55), decodeString(encodedBytes[81], keySeed | 0x21, encodedBytes[138]));
    	return Integer.valueOf(data);        	
    }
    public void setDataStateVarsLastKnownDistanceFromCar(int value) {
    	properties.setProperty(decodeString(encodedBytes[26] - 1, 595, 55), Integer.toString(value));    	
    }
    public int getDataStateVarsMinimalDistanceFromCar() {
    	byte index = encodedBytes[357];
    	// position supplies the length argument and, masked with 0x77, the offset, so both come
    	// from one table byte.
    	int position = index | 0x19d;
    	// No default is passed, so reading before any set or load throws NumberFormatException.
    	String data = properties.getProperty(decodeString(index, position, position & 0x77));
    	return Integer.valueOf(data);          	
    }
    public void setDataStateVarsMinimalDistanceFromCar(int value) {
    	byte index = encodedBytes[357];
    	int position = index | 0x19d;
    	properties.setProperty(decodeString(index, position, position & 0x77), Integer.toString(value));    	
    }

	// Values Getters & Setters.
	public float getPowerConsamptionsMin() {
		// Value getters share a default built from encodedBytes[15], 190 and encodedBytes[138].
		// Float.valueOf reads back any text that Float.toString writes, including NaN and
		// Infinity.
		String data = properties.getProperty(decodeString(encodedBytes[5], 108, 67), decodeString(encodedBytes[15], 190, encodedBytes[138]));
		return Float.valueOf(data);
	}
	public void setPowerConsamptionsMin(float powerMin) {
		properties.setProperty(decodeString(encodedBytes[5], 108, 67), Float.toString(powerMin));
	}

	public float getPowerConsamptionsMax() {
		String data = properties.getProperty(decodeString(encodedBytes[5], 529, 67), decodeString(encodedBytes[15], 190, encodedBytes[138]));
		return Float.valueOf(data);
	}
	public void setPowerConsamptionsMax(float powerMax) {
		properties.setProperty(decodeString(encodedBytes[5], 529, 67), Float.toString(powerMax));
	}
	
	public int getAccWorkInStandby() {
		// The offset here is encodedBytes[0] and not a literal, so the key depends on that byte as
		// well as on keySeed.
		String data = properties.getProperty(decodeString(encodedBytes[453], keySeed | 0x104, encodedBytes[0]), decodeString(encodedBytes[15], 190, encodedBytes[138]));
		return Integer.valueOf(data);
	}
	public void setAccWorkInStandby(int accWorkInStandby) {
		properties.setProperty(decodeString(encodedBytes[453], keySeed | 0x104, encodedBytes[0]), Integer.toString(accWorkInStandby));
	}
	
	public int getCarBlueToothPresents() {
		byte index = encodedBytes[5];
		// keySeed | 0x34 is the length argument and position & 0x37 is the offset; the setter
		// repeats both steps so that the keys match.
		int position = keySeed | 0x34;
		String data = properties.getProperty(decodeString(index, position, position & 0x37), decodeString(encodedBytes[15], 190, encodedBytes[138]));
		return Integer.valueOf(data);
	}
	public void setCarBlueToothPresents(int carBlueToothPresents) {
		byte index = encodedBytes[5];
		int position = keySeed | 0x34;
		properties.setProperty(decodeString(index, position, position & 0x37), Integer.toString(carBlueToothPresents));
	}
	
	public float getPowerConsamptionsAverage() {
		byte index = encodedBytes[54];
		byte position = encodedBytes[138];
		// The offset is the table byte with bits 0x43 set, while the same byte unmodified is the
		// length argument.
		String data = properties.getProperty(decodeString(index, position, position | 0x43), decodeString(encodedBytes[15], 190, encodedBytes[138]));
		return Float.valueOf(data);
	}
	public void setPowerConsamptionsAverage(float powerAverage) {
		byte index = encodedBytes[54];
		byte position = encodedBytes[138];
		properties.setProperty(decodeString(index, position, position | 0x43), Float.toString(powerAverage));
	}    
	
    // Service times.
    public long getServiceTotalTime() {
    	byte index = encodedBytes[138];
    	// The length argument is itself a table byte, encodedBytes[531], so this getter and its
    	// setter must read the same entry.
    	String data = properties.getProperty(decodeString(encodedBytes[453], encodedBytes[531], 70), decodeString(index, index | 0x22f, encodedBytes[80]));
    	return Long.valueOf(data);    	    	
    }
    public void setServiceTotalTime(long totalServiceTime) {
    	properties.setProperty(decodeString(encodedBytes[453], encodedBytes[531], 70), Long.toString(totalServiceTime));
    }
    public long getServiceCurrentTime() {
    	byte index = encodedBytes[138];
    	String data = properties.getProperty(decodeString(encodedBytes[14], 140, 70), decodeString(index, index | 0x22f, encodedBytes[80]));
    	return Long.valueOf(data);      	
    }
    public void setServiceCurrentTime(long currentServiceTime) {
    	properties.setProperty(decodeString(encodedBytes[14], 140, 70), Long.toString(currentServiceTime));
    }
    public long getServiceNumOfRuns() {
    	byte index = encodedBytes[138];
    	// keySeed is added to here, not ORed, so this key changes with every change to keySeed.
    	String data = properties.getProperty(decodeString(encodedBytes[453], keySeed + 3, 70), decodeString(index, index | 0x22f, encodedBytes[80]));
    	return Long.valueOf(data);      	    		
    }
    public void setServiceNumOfRuns(long serviceRuns) {    	
    	properties.setProperty(decodeString(encodedBytes[453], keySeed + 3, 70), Long.toString(serviceRuns));
    }
    
    // Properties save/load from String.      
    public void loadFromString(String settingsData)
    {
    	try {
    		// getBytes uses a charset name from decodeString, and Properties.load(InputStream)
    		// then reads the bytes as ISO 8859-1. load adds to the current entries without
    		// clearing them, so keys missing from settingsData keep their old values. A null
    		// settingsData throws NullPointerException, which is not caught.
    		properties.load(new ByteArrayInputStream(settingsData.getBytes(decodeString(encodedBytes[81], 89, -encodedBytes[171]))));
    	}
    	catch (UnsupportedEncodingException e) {
    		// Errors are printed and swallowed. Entries that load read before the failure stay in
    		// the table; an unsupported charset name means nothing is loaded.
    		e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}
    }
    
    public String saveToString()
    {
    	// Collects the stored text in memory so it can be returned as a string.
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	try {
			properties.store(out, "");
			// Uses the same decoded charset name that loadFromString encodes with, so a saved
			// string loads back into the same entries.
			return out.toString(decodeString(encodedBytes[81], 89, -encodedBytes[171]));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}
		// Reached only after an exception. loadFromString reads an empty string as holding no
		// entries.
		return "";    	
    }

    
    /**
     * Holds signed deltas that decodeString sums into character codes, and some entries also serve
     * directly as decodeString arguments. Every key, default and charset name above reads a run of
     * these bytes, so editing any byte changes every string whose run covers it and so moves
     * stored keys.
     */
    private static final byte[] encodedBytes = { 52, -81, 63, -20, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -39, 21, 18, 1, -41, 35, 1, 8, -9, -42, 37, 10, 1, -19, 13, -11, 2, -31, 44, -3, -2, -42, 30, 17, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -38, 20, 23, -52, 37, 10, 1, -19, 13, -11, 2, -31, 44, -3, -2, -42, 30, 17, -1, 8, -18, 13, -47, 44, -1, 5, -18, 12, 3, 4, -11, 6, -1, 5, -38, 20, 23, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -35, 17, 17, -7, -2, 5, -7, -19, 21, 4, -8, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -35, 17, 17, -7, -2, 5, -7, -20, 33, -5, 3, -13, -1, 2, 0, -12, 24, 3, -7, -34, 37, -27, 33, -19, 13, -10, -2, 23, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -38, 28, 5, -5, 4, -12, 11, -40, 37, 10, 1, -19, 13, -11, 2, -31, 44, -3, -2, -42, 30, 17, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -35, 17, 17, -7, -2, 5, -7, -20, 29, -1, 5, -40, 35, -1, -7, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -49, 35, 1, 9, 3, -13, -31, -2, 46, 4, -34, 27, -2, -8, -22, 38, -1, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -31, 27, 5, -19, 11, -29, 31, -26, 21, 4, -8, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -39, 21, 18, 1, -51, 43, -5, 8, 3, -9, 11, -12, 5, -26, 33, -19, 19, -15, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -31, 27, 5, -19, 11, -37, 41, 3, -31, 21, 4, -8, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -50, 43, -5, 8, 3, -9, 11, -12, 5, -26, 33, -19, 19, -15, -2, 17, -48, 42, 9, -16, -17, 27, 0, 5, -12, -24, 34, -13, 14, -14, 9, 6, -1, 4, -1, 0, 0, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -35, 17, 17, -7, -2, 5, -7, -20, 29, -1, 5, -40, 21, 19, -14, 13, 4, -13, -6, 2, -23, 39, -8, -30, 23, -20, 35, -7, 5, 4, -3, 19, -19, -21, 21, 18, 1, -51, 34, 17, -11, 13, -13, 11, 5, -37, 21, 4, -8, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -28, 10, 11, -1, -2, 5, -7, -16, 10, 18, -47, 33, 15, -15, -2, 17, -15, -1, -14, 13, 4, -13, -6, 2, -34, 50, -3, 0, -13, 9, 6, -32, 21, 4, -8, -3, 19, -19, -28, 39, 0, -11, 15, 3, -14, -1, -16, 21, 4, -8, -1, 8, -18, 13, -47, 44, -1, 5, -18, 12, 3, 4, -11, 6, -1, 5, -38, 28, 5, -1, -14, -25, 11, -5, 11, 7, -14, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -50, 47, 0, 2, -3, -14, 2, 5, 1, 5, -7, -21, 19, 11, -1, 3, 2, -15, -1, -33, 49, -2, -14, 13, 4, -13, -6, 2, -17, 27, 5, -19, 11, -24, 21, 4, -8, -3, 19, -19, -14, 33, -19, 19, -15, -15, 11, 17, 1, -31, 21, 4, -8, -18, 22, 5, -11, 2, -24, 20, 24, -23, 3, -21, 17, 17, -7, -6, -1, -1, 8, -18, 13, -47, 44, -1, 5, -18, 12, 3, 4, -11, 6, -1, 5, -50, 53, -17, 13, -17, 6, -2 };
    /**
     * Not final and shared by every instance. Several keys and defaults OR or add it in, so a
     * getter finds its value only while keySeed equals what its setter saw.
     */
    private static int keySeed = 202; 

    // Rebuilds a string of key + 1 characters from the running deltas stored in encodedBytes.
    private static String decodeString(int key, int length, int offset)
    {
        // Start of the delta run: a larger length argument starts earlier, so the run for length L
        // begins at 599 - L and reads key bytes. That start must be zero or more, and the run must
        // end inside encodedBytes.
        int index = 599 - length;
        // The first character code is offset + 45.
        offset += 45;
        int i = 0;

        final byte bytes[] = encodedBytes;

        // Allocates key + 1 characters. key must be zero or more: -1 leaves an empty buffer whose
        // first store fails, and smaller values fail the allocation.
        key++;
        final byte buffer[] = new byte[key];
        key--;

        int previous = 0;
        int delta = 0;
        boolean shouldStore;

        if ( bytes == null )
        {
            previous = key;
            delta = offset;
            shouldStore = false;
        }
        else
        {
            shouldStore = true;
        }

        // Alternates two steps: store the current code, then add the next delta. With key 2,
        // offset 10, and deltas d0 and d1 at the start index, the codes are 55, 55 + d0 and 55 +
        // d0 + d1, and the loop returns after the third store.
        while ( true )
        {
            if ( shouldStore )
            {
                // The cast keeps only the low eight bits, so running sums wrap modulo 256.
                buffer[i] = (byte) offset;

                if ( i == key )
                    return new String( buffer, 0 );

                previous = offset;
                ++i;
                // Reads the delta for the next character. On the last pass the return above runs
                // first, so no byte past the run is read.
                delta = bytes[ index ];
                shouldStore = false;
                continue;
            }

            offset = previous + delta;
            ++index;
            shouldStore = true;
        }
    }	
 
}
