package fenronor.pd.common;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Wrapper class for all the UI data.
 */
public class UIData {
	
	/**
	 * Every value is held as text; the typed getters parse it back on each read. Any text put in
	 * by loadFromString is parsed the same way.
	 */
	private Properties properties;
	
	/**
	 * Static and not final, so all instances share it. setGPSSensor and getGPSSensorLat both build
	 * the latitude key from it. If it changes between a set and a get, the stored latitude can no
	 * longer be found.
	 */
	private static int latKey = 151;
	
	/**
	 * Constructor.
	 */
	public UIData() {
		properties = new Properties();
	}
	
	/**
	 * Set play sound.
	 */
	public void playSound() {
		// The flag is the presence of the key. isPlaySound never reads the stored value. An offset
		// built as "entry | constant" goes negative if that table entry is negative, and
		// decodeString then fails on the index. The setter and the getter must pass identical
		// argument triples, or they address different keys.
		properties.setProperty(decodeString(encodedData[17], encodedData[17] | 0xe3, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play sound.
	 * @return true for play sound
	 */
	public boolean isPlaySound() {
		boolean ret = false;
		// Any stored value counts as true, including one read in by loadFromString. No method here
		// removes a single flag; only reset and loadFromString clear them.
		Object obj = properties.getProperty(decodeString(encodedData[17], encodedData[17] | 0xe3, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play movement sound.
	 */
	public void playMovementSound() {
		properties.setProperty(decodeString(encodedData[230], 674, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play movement sound.
	 * @return true for play movement sound
	 */
	public boolean isPlayMovementSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[230], 674, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play movement orientation sound.
	 */
	public void playMovementOriSound() {
		properties.setProperty(decodeString(encodedData[80], encodedData[80] | 0xe0, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play movement orientation sound.
	 * @return true for play movement orientation sound
	 */
	public boolean isPlayMovementOriSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[80], encodedData[80] | 0xe0, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play mobility command sound.
	 */
	public void playMobilityCommandSound() {
		properties.setProperty(decodeString(encodedData[10], 293, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play mobility command sound.
	 * @return true for play mobility command sound
	 */
	public boolean isPlayMobilityCommandSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[10], 293, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play walking sound.
	 */
	public void playWalkingSound() {
		properties.setProperty(decodeString(encodedData[41], 659, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play walking sound.
	 * @return true for play walking sound
	 */
	public boolean isPlayWalkingSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[41], 659, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play driving sound.
	 */
	public void playDrivingSound() {
		properties.setProperty(decodeString(encodedData[41], 179, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play driving sound.
	 * @return true for play driving sound
	 */
	public boolean isPlayDrivingSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[41], 179, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play gps error sound.
	 */
	public void playGpsErrorSound() {
		properties.setProperty(decodeString(encodedData[230], encodedData[230] | 0x105, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play gps error sound.
	 * @return true for play gps error sound
	 */
	public boolean isPlayGpsErrorSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[230], encodedData[230] | 0x105, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play restart error sound.
	 */
	public void playRestartErrorSound() {
		properties.setProperty(decodeString(encodedData[79], 327, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play restart error sound.
	 * @return true for play restart error sound
	 */
	public boolean isPlayRestartErrorSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[79], 327, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play driving car exit sound.
	 */
	public void playCarExitSound() {
		properties.setProperty(decodeString(encodedData[41], 194, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play driving car exit sound.
	 * @return true for play car exit sound
	 */
	public boolean isPlayCarExitSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[41], 194, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set start sound.
	 */
	public void playStartSound() {
		properties.setProperty(decodeString(encodedData[7], 369, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is start sound.
	 * @return true for start sound
	 */
	public boolean isPlayStartSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[7], 369, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set stop sound.
	 */
	public void playStopSound() {
		properties.setProperty(decodeString(encodedData[18], 690, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is stop sound.
	 * @return true for stop sound
	 */
	public boolean isPlayStopSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[18], 690, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set locked sound.
	 */
	public void playLockedSound() {
		properties.setProperty(decodeString(encodedData[40], 457, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is locked sound.
	 * @return true for locked sound
	 */
	public boolean isPlayLockedSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[40], 457, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play radar sound.
	 */
	public void playRadarSound() {
		properties.setProperty(decodeString(encodedData[7], 600, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play radar sound.
	 * @return true for radar sound
	 */
	public boolean isPlayRadarSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[7], 600, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play radar continuous sound.
	 */
	public void playRadarContSound() {
		properties.setProperty(decodeString(encodedData[53], encodedData[53] | 0x18c, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play radar continuous sound.
	 * @return true for start radar continuous sound
	 */
	public boolean isPlayRadarContSound() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[53], encodedData[53] | 0x18c, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play sound when enters parking spot .
	 */
	public void playSoundParkingSpot() {
		// Here the offset is a table entry used directly. Editing encodedData[230] therefore moves
		// this key as well as every key that uses that entry as a length.
		properties.setProperty(decodeString(encodedData[80], encodedData[230], encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play  sound when enters parking spot.
	 * @return true for playing parking sound
	 */
	public boolean isPlaySoundParkingSpot() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[80], encodedData[230], encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play sound when colsing in parking spot .
	 */
	public void playSoundParkingSpot2() {
		properties.setProperty(decodeString(encodedData[79], encodedData[79] | 0x1a1, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play  sound when closing to parking spot.
	 * @return true for playing parking sound
	 */
	public boolean isPlaySoundParkingSpot2() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[79], encodedData[79] | 0x1a1, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play start deep sleep sound.
	 */
	public void playStartDeepSleep() {
		properties.setProperty(decodeString(encodedData[53], 162, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play start deep sleep sound.
	 * @return true for start deep sleep
	 */
	public boolean isPlayStartDeepSleep() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[53], 162, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set play stop deep sleep sound.
	 */
	public void playStopDeepSleep() {
		properties.setProperty(decodeString(encodedData[230], 353, encodedData[48]), decodeString(encodedData[13], encodedData[13] | 0x244, encodedData[6]));
	}
	
	/**
	 * Is play stop deep sleep sound.
	 * @return true for stop deep sleep
	 */
	public boolean isPlayStopDeepSleep() {
		boolean ret = false;
		Object obj = properties.getProperty(decodeString(encodedData[230], 353, encodedData[48]));
		if (obj != null) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Set chekbox screen on.
	 * @param checked
	 */
	public void setScrOnChecked(boolean checked) {
		// The stored text is String.valueOf of the boolean. getScrOnChecked returns that text, or
		// null if it was never set.
		properties.setProperty(decodeString(encodedData[47], 74, encodedData[37]), String.valueOf(checked));
	}
	
	/**
	 * Get checkbox screen on.
	 */
	public String getScrOnChecked() {
		return properties.getProperty(decodeString(encodedData[47], 74, encodedData[37]));
	}
	
	/**
	 * Set the activity state label style.
	 */
	public void setStateColor(int color, int bytlen) {
		// Both numbers are joined into one string with a decoded separator. getStateColor returns
		// the joined text, so callers must split it themselves.
		properties.setProperty(decodeString(encodedData[34], 613, encodedData[37]), "" + color + decodeString(encodedData[6], encodedData[6] | 0xe5, 72) + bytlen);
	}
	
	/**
	 * Get the activity state label style.
	 * @return the state color and byte length in one string.
	 */
	public String getStateColor() {
		return properties.getProperty(decodeString(encodedData[34], 613, encodedData[37]));
	}
	
	/**
	 * Set the activity state.
	 */
	public void setState(int state) {
		properties.setProperty(decodeString(encodedData[48], 650, encodedData[37]), String.valueOf(state));
	}
	
	/**
	 * Get the activity state.
	 * @return the state
	 */
	public int getState() {
		// The second argument is returned only when the key is absent. A stored value that is not
		// an integer throws NumberFormatException.
		return Integer.parseInt(properties.getProperty(decodeString(encodedData[48], 650, encodedData[37]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Set the parking time.
	 */
	public void setParkingTime(long lastPrkingTS) {
		// The key argument here is a negated table entry. decodeString computes 116 minus it, so
		// the start byte rises with that entry.
		properties.setProperty(decodeString(encodedData[8], 64, -encodedData[503]), String.valueOf(lastPrkingTS));
	}
	
	/**
	 * Get the parking time.
	 * @return the parking time
	 */
	public long getParkingTime() {
		// Long.parseLong throws on a non-numeric stored value, such as one loaded from a string.
		return Long.parseLong(properties.getProperty(decodeString(encodedData[8], 64, -encodedData[503]), decodeString(encodedData[63], 654, 71)));
	}
	
	/**
	 * Set the driving time.
	 */
	public void setDriving(long currentDriving) {
		properties.setProperty(decodeString(encodedData[62], 347, encodedData[221]), String.valueOf(currentDriving));
	}
	
	/**
	 * Get the driving time.
	 * @return the driving time
	 */
	public long getDriving() {
		return Long.parseLong(properties.getProperty(decodeString(encodedData[62], 347, encodedData[221]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Set the walking time.
	 */
	public void setWalking(long currentWalking) {
		properties.setProperty(decodeString(encodedData[62], encodedData[82], encodedData[124]), String.valueOf(currentWalking));
	}
	
	/**
	 * Get the walking time.
	 * @return the walking time
	 */
	public long getWalking() {
		return Long.parseLong(properties.getProperty(decodeString(encodedData[62], encodedData[82], encodedData[124]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Set driving counter.
	 * @param cnt
	 */
	public void setDrivingCnt(String cnt) {
		// The count is stored as given, without parsing. Properties is a Hashtable, so a null
		// count throws NullPointerException; the same holds for every String setter here.
		properties.setProperty(decodeString(encodedData[34], -encodedData[285], encodedData[221]), cnt);
	}
	
	/**
	 * Get driving counter.
	 * @return the driving counter
	 */
	public String getDrivingCnt() {
		return properties.getProperty(decodeString(encodedData[34], -encodedData[285], encodedData[221]), decodeString(encodedData[6], encodedData[6] | 0x106, 68));
	}
	
	/**
	 * Set walking counter.
	 * @param cnt
	 */
	public void setWalkingCnt(long cnt) {
		properties.setProperty(decodeString(encodedData[34], 382, encodedData[124]), String.valueOf(cnt));
	}
	
	/**
	 * Get walking counter.
	 * @return the walking counter
	 */
	public long getWalkingCnt() {
		return Long.parseLong(properties.getProperty(decodeString(encodedData[34], 382, encodedData[124]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Set the stall counter.
	 */
	public void setStallCnt(String stallPercent) {
		properties.setProperty(decodeString(encodedData[48], encodedData[48] | 0x28b, encodedData[37]), stallPercent);
	}
	
	/**
	 * Get the stall counter
	 * @return the stall counter
	 */
	public String getStallCnt() {
		return properties.getProperty(decodeString(encodedData[48], encodedData[48] | 0x28b, encodedData[37]), decodeString(encodedData[63], 654, 71));
	}
	
	/**
	 * Set the device sampling rate.
	 */
	public void setAccSampleRate(long sampleRate) {
		properties.setProperty(decodeString(encodedData[18], 633, encodedData[60]), String.valueOf(sampleRate));
	}
	
	/**
	 * Get the device sampling rate.
	 * @return the sample rate
	 */
	public long getAccSampleRate() {
		return Long.parseLong(properties.getProperty(decodeString(encodedData[18], 633, encodedData[60]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Set the battery level.
	 */
	public void setBatteryLevel(String battProg) {
		properties.setProperty(decodeString(encodedData[47], 622, encodedData[51]), battProg);
	}
	
	/**
	 * Get the battery level.
	 * @return the battery level in percent as string
	 */
	public String getBatteryLevel() {
		// There is no default, so this returns null until setBatteryLevel has been called.
		return properties.getProperty(decodeString(encodedData[47], 622, encodedData[51]));
	}
	
	/**
	 * Set the accuracy view.
	 */
	public void setAccuracyView(String accuracyPerc) {
		properties.setProperty(decodeString(encodedData[47], 316, encodedData[60]), accuracyPerc);
	}
	
	/**
	 * Get the accuracy view.
	 * @return accuracy view in percent as string
	 */
	public String getAccuracyView() {
		return properties.getProperty(decodeString(encodedData[47], 316, encodedData[60]));
	}
	
	/**
	 * Set the cell id accuracy view.
	 */
	public void setCellIdView(String cellIdAccuracyPerc) {
		properties.setProperty(decodeString(encodedData[66], encodedData[84], encodedData[289]), cellIdAccuracyPerc);
	}
	
	/**
	 * Get the cell id accuracy view.
	 * @return cell id accuracy view in percent as string
	 */
	public String getCellIdView() {
		return properties.getProperty(decodeString(encodedData[66], encodedData[84], encodedData[289]));
	}
	
	/**
	 * Set the charger bt.
	 */
	public void setChargerBt(String charger) {
		properties.setProperty(decodeString(encodedData[66], encodedData[66] | 0x280, encodedData[53]), charger);
	}
	
	/**
	 * Get the charger bt.
	 * @return charger
	 */
	public String getChargerBt() {
		return properties.getProperty(decodeString(encodedData[66], encodedData[66] | 0x280, encodedData[53]));
	}
	
	/**
	 * Set the listener label status.
	 */
	public void setListenerStatus(String status) {
		properties.setProperty(decodeString(encodedData[7], 123, -encodedData[251]), status);
	}
	
	/**
	 * Get the listener label status.
	 * @return status
	 */
	public String getListenerStatus() {
		return properties.getProperty(decodeString(encodedData[7], 123, -encodedData[251]));
	}
	
	/**
	 * Set the algorithm label status.
	 */
	public void setAlgoStatus(String status) {
		properties.setProperty(decodeString(encodedData[34], 142, encodedData[60]), status);
	}
	
	/**
	 * Get the algorithm label status.
	 * @return status
	 */
	public String getAlgoStatus() {
		return properties.getProperty(decodeString(encodedData[34], 142, encodedData[60]));
	}
	
	/**
	 * Set the color of the accuracy view
	 */
	public void setAccuracyViewColor(int acuuracy) {
		properties.setProperty(decodeString(encodedData[230], 515, encodedData[60]), String.valueOf(acuuracy));
	}
	
	/**
	 * Get the color of the accuracy view
	 * @return accuracy as string
	 */
	public String getAccuracyViewColor() {
		return properties.getProperty(decodeString(encodedData[230], 515, encodedData[60]));
	}
	
	/**
	 * Set the fix time
	 */
	public void setFixTime(String fixTime) {
		properties.setProperty(decodeString(encodedData[62], 229, -encodedData[285]), fixTime);
	}
	
	/**
	 * Get the gps fix time.
	 */
	public String getFixTime() {
		return properties.getProperty(decodeString(encodedData[62], 229, -encodedData[285]));
	}
	
	/**
	 * Set approaching parking lot label text.
	 * @param approaching
	 */
	public void setApproching(String approaching) {
		properties.setProperty(decodeString(encodedData[34], encodedData[206], encodedData[60]), approaching);
	}

	/**
	 * Get approaching parking lot label text.
	 * @return approaching parking lot label text
	 */
	public String getApproching() {
		return properties.getProperty(decodeString(encodedData[34], encodedData[206], encodedData[60]));
	}
	
	/**
	 * Set gps fix time.
	 * @param fixTime
	 */
	public void setGPSTime(String fixTime) {
		properties.setProperty(decodeString(encodedData[62], 724, encodedData[286]), fixTime);
	}

	/**
	 * Get gps fix time.
	 * @return gps fix time
	 */
	public String getGPSTime() {
		return properties.getProperty(decodeString(encodedData[62], 724, encodedData[286]));
	}
	
	/**
	 * Set car distance.
	 */
	public void setCarDistance(String distance) {
		properties.setProperty(decodeString(encodedData[8], encodedData[8] | 0x210, encodedData[289]), distance);
	}

	/**
	 * Get the car distance.
	 * @return car distance
	 */
	public String getCarDistance() {
		return properties.getProperty(decodeString(encodedData[8], encodedData[8] | 0x210, encodedData[289]));
	}
	
	/**
	 * Set orientation values.
	 */
	public void setOrientation(String oriAzimuth, String oriPitch, String oriRoll) {
		// Each setProperty call is synchronized on its own, but these three writes are not one
		// step. A reader on another thread may see a new azimuth with an old pitch or roll.
		properties.setProperty(decodeString(encodedData[53], encodedData[148], encodedData[99]), oriAzimuth);
		properties.setProperty(decodeString(encodedData[41], 108, encodedData[99]), oriPitch);
		properties.setProperty(decodeString(encodedData[40], 586, encodedData[99]), oriRoll);
	}
	
	/**
	 * Get orientation azimuth.
	 */
	public String getOrientationAzimuth() {
		return properties.getProperty(decodeString(encodedData[53], encodedData[148], encodedData[99]));
	}
	
	/**
	 * Get orientation pitch.
	 */
	public String getOrientationPitch() {
		return properties.getProperty(decodeString(encodedData[41], 108, encodedData[99]));
	}
	
	/**
	 * Get orientation roll.
	 */
	public String getOrientationRoll() {
		return properties.getProperty(decodeString(encodedData[40], 586, encodedData[99]));
	}
	
	/**
	 * Set the last GPS sensor values.
	 */
	public void setGPSSensor(double latitude, double longitude, double speed) {
		// Speed, latitude and longitude use the same key argument with different lengths and
		// offsets. Changing one triple does not affect the others.
		properties.setProperty(decodeString(encodedData[47], latKey, encodedData[286]), String.valueOf(latitude));
		properties.setProperty(decodeString(encodedData[18], 391, encodedData[286]), String.valueOf(longitude));
		properties.setProperty(decodeString(encodedData[7], 475, encodedData[286]), String.valueOf(speed));
	}
	
	/**
	 * Get the last GPS sensor latitude .
	 * @return last GPS sensor latitude
	 */
	public double getGPSSensorLat() {
		// The default is decoded from the table on every call, the same way as the default in
		// getState.
		return Double.parseDouble(properties.getProperty(decodeString(encodedData[47], latKey, encodedData[286]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Get the last GPS sensor longitude.
	 * @return last GPS sensor longitude
	 */
	public double getGPSSensorLong() {
		return Double.parseDouble(properties.getProperty(decodeString(encodedData[18], 391, encodedData[286]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Get the last GPS sensor speed.
	 * @return last GPS sensor speed
	 */
	public double getGPSSensorSpeed() {
		return Double.parseDouble(properties.getProperty(decodeString(encodedData[7], 475, encodedData[286]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Set the restart counter
	 */
	public void setRestartCounter(int num) {
		properties.setProperty(decodeString(encodedData[7], 570, encodedData[203]), String.valueOf(num));
	}
	
	/**
	 * Get the restart counter.
	 * @return restart counter
	 */
	public int getRestartCounter() {
		// This default passes 67 rather than the 68 used by the other numeric getters, so it
		// decodes to a different string.
		return Integer.parseInt(properties.getProperty(decodeString(encodedData[7], 570, encodedData[203]), decodeString(encodedData[6], encodedData[6] | 0x106, 67)));
	}
	
	/**
	 * Set the cell info
	 */
	public void setCellInfo(String info) {
		properties.setProperty(decodeString(encodedData[2], 430, encodedData[289]), info);
	}
	
	/**
	 * Get the cell info.
	 * @return cell info
	 */
	public String getCellInfo() {
		// The default here is a decoded string, not null.
		return properties.getProperty(decodeString(encodedData[2], 430, encodedData[289]), decodeString(encodedData[48], encodedData[48] | 0x1d3, encodedData[289]));
	}
	
	/**
	 * Set the restart counter seconds and count.
	 */
	public void setRestartCounterSeconds(long sec, long num) {
		// This uses the same separator triple as setStateColor. Code that splits either value
		// depends on both staying equal.
		properties.setProperty(decodeString(encodedData[79], 209, encodedData[203]), "" + sec + decodeString(encodedData[6], encodedData[6] | 0xe5, 72) + num);
	}
	
	/**
	 * Get sec from the restart counter.
	 * @return internal seconds
	 */
	public String getRestartCounterSeconds() {
		return properties.getProperty(decodeString(encodedData[79], 209, encodedData[203]));
	}
	
	/**
	 * Set the time text
	 */
	public void setTimeText(String title) {
		properties.setProperty(decodeString(encodedData[2], 262, encodedData[25]), title);
	}
	
	/**
	 * Set the battery status text
	 */
	public void setBatteryStatText(String text) {
		properties.setProperty(decodeString(encodedData[8], 403, encodedData[51]), text);
	}
	
	/**
	 * Get the battery status text
	 */
	public String getBatteryStatText() {
		return properties.getProperty(decodeString(encodedData[8], 403, encodedData[51]));
	}
	
	/**
	 * Get the time text
	 */
	public String getTimeText() {
		return properties.getProperty(decodeString(encodedData[2], 262, encodedData[25]));
	}
	
	/**
	 * Set the version text.
	 */
	public void setVersionText(String title) {
		properties.setProperty(decodeString(encodedData[62], 136, -encodedData[109]), title);
	}
	
	/**
	 * Get the version text.
	 */
	public String getVersionText() {
		return properties.getProperty(decodeString(encodedData[62], 136, -encodedData[109]));
	}
	
	/**
	 * Set the debug text.
	 */
	public void setDebugText(String title) {
		properties.setProperty(decodeString(encodedData[17], 562, encodedData[221]), title);
	}
	
	/**
	 * Get the debug text.
	 */
	public String getDebugText() {
		return properties.getProperty(decodeString(encodedData[17], 562, encodedData[221]));
	}
	
	/**
	 * Get the last parking spot latitude.
	 * @return last parking spot latitude
	 */
	public double getParkingSpotLat() {
		// Double.valueOf boxes the value, and it is unboxed to the double return. A non-numeric
		// value throws NumberFormatException.
		return Double.valueOf(properties.getProperty(decodeString(encodedData[7], 488, -encodedData[503]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Set the last parking spot latitude.
	 */
	public void setParkingSpotLat(double lat) {
		properties.setProperty(decodeString(encodedData[7], 488, -encodedData[503]), String.valueOf(lat));
	}
	
	/**
	 * Get the last parking spot longitude.
	 * @return last parking spot longitude
	 */
	public double getParkingSpotLong() {
		return Double.valueOf(properties.getProperty(decodeString(encodedData[40], 548, -encodedData[503]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Set the last parking spot longitude.
	 */
	public void setParkingSpotLong(double lon) {
		properties.setProperty(decodeString(encodedData[40], 548, -encodedData[503]), String.valueOf(lon));
	}
	
	/**
	 * Set the last parking spot accuracy.
	 */
	public void setParkingAccuracy(int accuracy) {
		properties.setProperty(decodeString(encodedData[40], 501, -encodedData[503]), String.valueOf(accuracy));
	}
	
	/**
	 * Get the last parking spot accuracy.
	 * @return last parking spot accuracy
	 */
	public double getParkingAccuracy() {
		// The stored value is an int. The Integer result is widened to double on return.
		return Integer.valueOf(properties.getProperty(decodeString(encodedData[40], 501, -encodedData[503]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Set the algorithm state.
	 */
	public void setAlgorithmState(int status) {
		properties.setProperty(decodeString(encodedData[17], encodedData[17] | 0x105, encodedData[60]), String.valueOf(status));
	}
	
	/**
	 * Get the algorithm state.
	 * @return the algorithm state
	 */
	public double getAlgorithmState() {
		return Integer.valueOf(properties.getProperty(decodeString(encodedData[17], encodedData[17] | 0x105, encodedData[60]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Set the distance from parking spot.
	 */
	public void setDistanceFromParkingSpot(long distance) {
		properties.setProperty(decodeString(encodedData[2], 531, -encodedData[503]), String.valueOf(distance));
	}
	
	/**
	 * Get the distance from parking spot.
	 * @return the distance from parking spot
	 */
	public long getDistanceFromParkingSpot() {
		return Long.valueOf(properties.getProperty(decodeString(encodedData[2], 531, -encodedData[503]), decodeString(encodedData[6], encodedData[6] | 0x106, 68)));
	}
	
	/**
	 * Get the predicted destination latitude.
	 * @return predicted lattitude as string
	 */
	public String getPredictedDestinationLat() {
		// Unlike most getters here, this returns an empty string instead of null when nothing has
		// been set.
		return properties.getProperty(decodeString(encodedData[159], encodedData[159] | 0x2a8, -encodedData[503]), "");
	}
	
	/**
	 * Set the predicted destination latitude.
	 * @param lat predicted lattitude
	 */
	public void setPredictedDestinationLat(String lat) {
		properties.setProperty(decodeString(encodedData[159], encodedData[159] | 0x2a8, -encodedData[503]), lat);
	}
	
	/**
	 * Get the predicted destination longitude.
	 * @return predicted destination longitude as string
	 */
	public String getPredictedDestinationLong() {
		return properties.getProperty(decodeString(encodedData[10], 85, -encodedData[503]), "");
	}
	
	/**
	 * Set the predicted destination longitude.
	 * @param lon predicted destination longitude
	 */
	public void setPredictedDestinationLong(String lon) {
		properties.setProperty(decodeString(encodedData[10], 85, -encodedData[503]), lon);
	}
	
	/**
	 * Reset all values
	 */
	public void reset() {
		// This also drops every sound flag and the parking and GPS values.
		properties.clear();
	}
	
	/**
	 * Write all the values of the object to a string.
	 * 
	 * @return The object values.
	 */
	public String saveToString() {
		StringBuffer text = new StringBuffer();
		// Properties enumerates in hash order, not insertion order. The output order of pairs is
		// therefore not stable across contents.
		Enumeration e = properties.propertyNames();
		String key = null;

		while (e.hasMoreElements()) {
			key = (String) e.nextElement();
			text.append(key);
			// This separator goes between the key and the value. loadFromString splits each pair
			// at the first '='. A round trip only works when this separator is '=' and keys
			// contain no '='.
			text.append(decodeString(encodedData[6], encodedData[6] | 0x115, encodedData[206]));
			text.append(properties.getProperty(key));
			// The terminator follows every pair, including the last. Its triple must match the
			// delimiter triple in loadFromString.
			text.append(decodeString(encodedData[6], encodedData[84], 106));
		}
		return text.toString();
	}
	
	/**
	 * Load all the values of the object from a string.
	 * 
	 * @param text The object values.
	 */
	public void loadFromString(String text) {
		// The old contents are cleared first. A null text throws after the clear.
		properties.clear();

		// StringTokenizer treats each character of the delimiter string as a delimiter and skips
		// empty tokens. A value containing any of those characters is cut into extra tokens.
		StringTokenizer tokens = new StringTokenizer(text, decodeString(encodedData[6], encodedData[84], 106));
		int pos = 0;
		String currToken = null;
		String key = null;
		int valueStart = 0;
		int end = 0;
		while (tokens.hasMoreTokens()) {
			currToken = tokens.nextToken();
			end = text.indexOf(currToken, end) + currToken.length();
			// Only the first '=' splits, so values may contain '='. A token without '=' is the rest
			// of a value that held a delimiter character: the value runs on to its end in the text.
			pos = currToken.indexOf('=');
			if (pos < 0) {
				if (key != null) properties.setProperty(key, text.substring(valueStart, end));
				continue;
			}
			key = currToken.substring(0, pos);
			valueStart = end - currToken.length() + pos + 1;
			String value = currToken.substring(pos + 1, currToken.length());
			properties.setProperty(key, value);
		}
	}

	/**
	 * Decodes an obfuscated string from the encoded data table.
	 */
	private static String decodeString(int length, int offset, int key) {
		// Builds length + 1 bytes. The first byte is 116 - key, and each later byte is the
		// previous byte plus the next table entry, minus 4. The table is read from index offset +
		// 5 through offset + 4 + length, and that last index must lie inside the table. Nothing is
		// cached, so every call decodes again.
		int i = 4 + offset;
		int val = 116 - key;
		// A length of 3 yields 4 bytes. A length below -1 throws NegativeArraySizeException.
		byte[] bytes = new byte[1 + length];
		int pos = 0;
		boolean isFirstPass = true;
		int sum1 = 0;
		int sum2 = 0;
		byte[] buffer = encodedData;
		while (true) {
			if (!isFirstPass) {
				// For example, a key of 16 starts at byte 100, and a following table entry of 7
				// makes the next byte 103. Sums outside the byte range wrap when cast.
				val = sum1 + sum2 - 4;
				isFirstPass = true;
			} else {
				bytes[pos] = (byte) val;
				// The break comes after writing index length, so the last slot is filled before
				// the loop ends.
				if (pos == length) break;
				sum1 = val;
				i++;
				pos++;
				sum2 = buffer[i];
				isFirstPass = false;
			}
		}
		// The String(byte[], int hibyte) constructor maps each byte straight to a char with high
		// byte 0, without a charset. Negative bytes become chars 128 to 255.
		return new String(bytes, 0);
	}
	
	/**
	 * Table entries serve as lengths, offsets and keys for many strings at once. Changing one
	 * entry can rename several keys. Text saved earlier by saveToString would then load under
	 * names the getters no longer ask for.
	 */
	private static final byte[] encodedData = {
		18, 60, 7, -33, 39, -5, 0, 13, 10, -15, 23, -7, 10, 3, -41, 61, -13, 8, 12, 3,
		-8, 0, -7, 28, -34, 32, 10, -3, -6, -16, 21, 21, -3, 2, 9, -3, -16, 33, 3, 9, 14, 15, 3, 2, 9, -3, 38, 11,
		4, -31, 31, 50, -5, 17, -9, 9, -3, -32, 47, 10, 51, 4, 6, 1, -8, 9, 5, 9, -3, 21, 21, -3, 2, 9, -3, -15, 25,
		8, -4, 20, 19, -31, 35, -39, 41, 1, 2, 12, -2, 3, 38, -9, 3, 9, -2, 21, -11, 3, -28, 37, 18, 5, -7, 9, -9,
		23, -7, 10, 3, -30, 39, 3, -3, 39, -5, 0, 13, 10, -15, 23, -7, 10, 3, -26, 29, 15, -13, 9, 33, 14, 5, -11,
		13, -5, 17, -27, 37, -15, 23, 5, 2, 19, 17, 5, -6, 10, 3, 47, -1, 12, -24, 37, -15, 23, 5, 2, 13, 7, 4, 22,
		13, 9, 0, 7, -34, 25, 23, 0, -7, 28, -34, 37, -15, 21, 6, -44, 37, 4, 15, -25, 29, -3, 4, 15, 0, -7, 28,
		-49, 50, -5, 17, -9, 9, -3, -16, 32, 10, -3, -6, 0, -7, 28, -50, 34, 21, -41, 55, -11, 15, -29, 32, 10, -3,
		-6, 23, 18, 5, -15, 21, 6, -45, 48, 10, -3, 10, -11, 17, -27, 22, 2, 16, 3, -6, 19, 39, 19, -32, 25, 8, -4,
		0, -7, 28, -34, 32, 10, -3, -6, 0, -7, 28, -40, 38, 11, -13, 12, -4, 13, 10, -33, 39, -5, -18, 32, 10, -3,
		-6, 25, 8, -4, -13, 21, 23, 0, 47, -1, 12, -24, 37, -15, 23, -11, 0, -7, 28, -46, 45, 7, -42, 49, 4, 1, 7,
		-27, 32, 10, -3, -6, 0, -7, 28, -40, 38, -9, 11, 7, 1, 15, 9, -50, 48, 2, 4, -8, 17, -6, -13, 32, 10, -3,
		-6, 38, 4, 22, 1, -13, 6, 26, -31, 23, 0, 22, 0, -7, 28, -35, 23, 18, 5, -15, 21, 6, -43, 49, 4, 1, 7, -27,
		32, 10, -3, -6, 50, -5, 17, -9, 9, -3, 0, -7, 28, -34, 37, -1, 5, -40, 37, 4, 15, -25, 29, -3, 4, 15, 0, -7,
		28, -34, 37, -15, 21, 6, -29, 32, 10, -3, -6, 14, 15, 3, 2, 9, -3, -32, 47, 10, 13, 7, 4, 22, 13, 9, 0, 7,
		-34, 39, 3, -3, 35, 23, 4, -11, 17, 11, -34, 37, -15, 23, 0, -7, 28, -35, 19, 7, 1, 21, -43, 48, 3, 10, -29,
		32, 10, -3, -6, 38, 11, 4, -31, 41, -4, 13, 0, -7, 28, -34, 32, 10, -3, -6, -16, 21, 21, -3, 2, 9, -3, -16,
		33, 3, 9, -62, 0, -7, 28, -41, 39, -8, 12, -2, 3, -13, 32, 10, -3, -6, 38, 11, 4, -46, 13, 7, 4, 22, 13, 9,
		0, 7, -27, 33, -7, 4, 3, 21, 21, -3, 2, 9, -3, -16, 33, 3, 9, -36, 25, 23, 21, 21, -3, 2, 9, -3, -34, 38, 4,
		22, 1, -13, 6, 26, 38, 4, 22, 1, -13, 6, 26, -31, 23, 0, 22, -48, 48, 1, 7, 7, 21, 21, -3, -35, 41, 14, 5,
		34, 21, -42, 41, 14, 5, -15, 17, -7, 6, 21, 21, -3, 2, 9, -3, -16, 33, 3, 9, -36, 39, 3, -3, 37, 1, 23, -10,
		-15, 21, 23, 0, 23, 18, 5, -15, 21, 6, -45, 48, 10, -3, 10, -11, 17, 2, 7, -12, 39, -5, 0, 13, 10, -15, 23,
		-7, 10, 3, -24, 33, 1, 4, 0, -7, 28, -35, 19, 7, 1, 21, -27, 32, 10, -3, -6, 37, -15, 23, -11, -30, 48, 1,
		7, 7, 35, 23, 4, -11, 17, 11, -41, 29, 21, -13, 11, 38, 4, -12, -14, 48, 7, 0, -3, -15, 19, 23, -11, 9, -3,
		21, -7, 2, 37, -15, 23, -11, 8, 37, -15, 15, 4, 0, -7, 28, -30, 14, 15, 3, 2, 9, -3, -16, 32, 10, -3, -6, 0,
		-7, 28, -40, 38, 11, -13, 12, -4, 13, 10, -29, 32, 10, -3, -6, 0, -7, 28, -34, 37, -1, 5, -25, 32, 10, -3,
		-6, 38, -9, 3, 9, -2, 21, -11, 3, -28, 37, 18, 5, -7, 9, -9, 23, -7, 10, 3, -30, 25, 23, 13, 7, 5, 25, 8,
		-4
	};
}
