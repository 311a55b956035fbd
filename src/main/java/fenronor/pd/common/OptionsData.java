/*
 * Keeps named options in a Properties table behind typed getter and setter pairs, whose key and
 * default strings decryptString rebuilds at each call from a static byte table. saveToString
 * writes each entry as key, separator, value, terminator; loadFromString clears the table and
 * parses that text back; merge overlays another instance's entries. All methods share only the
 * properties field.
 */
package fenronor.pd.common;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public
class OptionsData{

  private Properties properties = new Properties();
  /**
   * Boolean.valueOf gives true only for the text true in any case, so any other stored text reads
   * false. Each setter passes its getter's key arguments, so both address one key.
   */
  public boolean isGPSChecked() {return Boolean.valueOf(properties.getProperty(decryptString(156, 11, 11), decryptString(167,14,4)));}
  public void setGPSChecked(boolean b) {properties.setProperty(decryptString(156,11,11), Boolean.toString(b));}
  public boolean isScrOnChecked() {return Boolean.valueOf(properties.getProperty(decryptString(225,11,13), decryptString(167,14,4)));}
  public void setScrOnChecked(boolean b) {properties.setProperty(decryptString(225,11,13),Boolean.toString(b));}

  public boolean isApprChecked() {return Boolean.valueOf(properties.getProperty(decryptString(119,11,12), decryptString(167,14,4)));}
  public void setApprChecked(boolean b) {properties.setProperty(decryptString(119,11,12), Boolean.toString(b));}
  /**
   * Offset -1 is in range, because decryptString's first read is at index 4.
   */
  public boolean isAppr2Checked() {return Boolean.valueOf(properties.getProperty(decryptString(-1,11,13), decryptString(167,14,4)));}
  public void setAppr2Checked(boolean b) {properties.setProperty(decryptString(-1,11,13), Boolean.toString(b));}

	public boolean isStateChecked() {return Boolean.valueOf(properties.getProperty(decryptString(143,11,13), decryptString(167,14,4)));}
	public void setStateChecked(boolean b) {properties.setProperty(decryptString(143,11,13), Boolean.toString(b));}
	public boolean isErrChecked() {return Boolean.valueOf(properties.getProperty(decryptString(202,11,11),decryptString(167,14,4)));}
	public void setErrChecked(boolean b) {properties.setProperty(decryptString(202,11,11), Boolean.toString(b));}

  public boolean isWalkChecked() {return Boolean.valueOf(properties.getProperty(decryptString(131,11,12),decryptString(167,14,4)));}
  public void setWalkChecked(boolean b) {properties.setProperty(decryptString(131,11,12), Boolean.toString(b));}
  public boolean isMoveChecked() {return Boolean.valueOf(properties.getProperty(decryptString(39,11,12), decryptString(167,14,4)));}
  public void setMoveChecked(boolean b) {properties.setProperty(decryptString(39,11,12), Boolean.toString(b));}
  public boolean isShowNoGpsNotificationOnBoot() {return Boolean.valueOf(properties.getProperty(decryptString(174,11,28), decryptString(167,14,4)));}
  public void setShowNoGpsNotificationOnBoot(boolean b) {properties.setProperty(decryptString(174,11,28),Boolean.toString(b));}

  public boolean isShowParkingNotification() {return Boolean.valueOf(properties.getProperty(decryptString(12,11,24), decryptString(167,14,4)));}
  public void setShowParkingNotification(boolean b) {properties.setProperty(decryptString(12,11,24),Boolean.toString(b));}
  public boolean isShowOutOfParkingNotification() {return Boolean.valueOf(properties.getProperty(decryptString(51,11,29), decryptString(167,14,4)));}
  public void setShowOutOfParkingNotification(boolean b) {properties.setProperty(decryptString(51,11,29),Boolean.toString(b));}
	public boolean isSpeedCamAlertOver() {return Boolean.valueOf(properties.getProperty(decryptString(101,11,18), decryptString(167,14,4)));}
	public void setSpeedCamAlertOver(boolean b) {properties.setProperty(decryptString(101,11,18),Boolean.toString(b));}
	/**
	 * This getter's default comes from a different decryptString call than the other boolean
	 * getters use.
	 */
	public boolean isSpeedCamNotification() {return Boolean.valueOf(properties.getProperty(decryptString(80,11,21), decryptString(36,0,3)));}
	public void setSpeedCamNotification(boolean b) {properties.setProperty(decryptString(80,11,21),Boolean.toString(b));}
  /**
   * Stored as plain text with its own default, not through Boolean.
   */
  public String getClientVersion() {return properties.getProperty(decryptString(213,17,12), decryptString(171,38,3));}
  public void setClientVersion(String clientVersion) {properties.setProperty(decryptString(213,17,12),clientVersion);}

  public
  OptionsData() {
  }

  public String saveToString() {
    StringBuffer res = new StringBuffer();
    // Entries follow propertyNames order, which is not fixed.
    Enumeration _enum = properties.propertyNames();
    while (_enum.hasMoreElements()) {
      String p = (String) _enum.nextElement();
      // Both delimiters come from decryptString with tablen 0, so each is one character; every
      // entry, the last too, ends with the terminator.
      res.append(p);res.append(decryptString(225,55,0));res.append(properties.getProperty(p));res.append(decryptString(39,106,0));
    }
    return res.toString();
  }

  public void loadFromString(String data) {
    // Clearing first drops earlier options; empty text leaves every getter at its default.
    properties.clear();
    // The delimiter string acts as a set of characters, and empty tokens are skipped.
    StringTokenizer st = new StringTokenizer(data,decryptString(39,106,0));
    String s1 = null;
    int valueStart = 0;
    int end = 0;
    while (st.hasMoreTokens()){
      String pair = st.nextToken();
      // end is the index just past this token in data; searching from the previous end stops a
      // repeated token from matching an earlier copy.
      end = data.indexOf(pair, end) + pair.length();
      // Splitting at the first '=' lets values contain '='. A token without '=' is the rest of a
      // value that held a terminator character: the value runs on to its end in the text.
      int index = pair.indexOf('=');
      if (index < 0) {
        // For data k=ab, terminator, cd: k first gets ab with valueStart at the a; cd has no '=',
        // so k becomes the span from a through d, terminator included. A token without '=' before
        // any key is dropped.
        if (s1 != null) properties.setProperty(s1, data.substring(valueStart, end));
        continue;
      }
      s1 = pair.substring(0,index);
      // Token start is end minus its length; adding index + 1 skips the key and the '='.
      valueStart = end - pair.length() + index + 1;
      String s2 = pair.substring(index+1,pair.length());
      properties.setProperty(s1,s2);
    }
  }

  public void merge(OptionsData other) {
    // Other's keys overwrite matching keys here; keys only this instance has stay.
    Enumeration _enum = other.properties.propertyNames();
    while (_enum.hasMoreElements()) {
      String property = (String) _enum.nextElement();
      String value = other.properties.getProperty(property);
      if (value != null) {
        properties.setProperty(property,value);
      }
    }
  }

	private static final byte[] encodedData = new byte[] { 6,-30,95,-20,-18,42,-55,-8,-10,56,-25,-45,-5,-6,-16,-2,-7,-18,24,-29,-15,-16,31,-25,-25,-1,-6,-13,-1,17,-41,-13,3,-5,-11,-2,-6,-27,3,-14,-7,-6,-11,8,-18,30,-42,-15,9,26,-45,-5,-6,-16,-2,-7,-18,24,-29,-15,-16,32,-46,-7,29,-31,14,-25,-25,-1,-6,-13,-1,17,-41,-13,3,-5,-11,-2,-6,-27,3,-14,-7,-18,24,-37,3,-8,-7,25,-38,-20,23,-41,-13,3,-5,-11,-2,-6,-27,3,-14,-7,-18,24,-37,3,-8,-7,25,-38,-20,36,-51,-1,-21,-10,29,-47,9,-21,-18,42,-55,-8,-10,39,-45,-5,-6,-16,-2,-7,-18,20,-18,-19,-7,32,-45,-5,-6,-16,-2,-7,-18,24,-41,11,-27,7,26,-45,-5,-6,-16,-2,-7,-18,36,-17,-11,8,-45,-5,-6,-16,-2,-7,-3,-19,-15,6,-41,-7,1,-18,24,-29,-15,-16,33,-41,32,-49,-11,29,-41,-13,3,-5,-11,-2,-6,-27,3,-14,-7,23,-39,36,-53,-8,-13,-18,38,-53,-8,39,-45,-5,-6,-16,-2,-7,-17,-5,-4,-17,-14,22,-23,-21,-9,2,-14,-7,-18,24,-24,-23,27,-39,35,-45,-5,-6,-16,-2,-7 };

	// Builds a string of tablen + 1 characters, each derived from the previous one and the next byte of encodedData
	private static String decryptString(int offset, int key, int tablen) {
		int v = 116 - key;
		// Holds tablen + 1 chars; tablen 0 stops after the first, reads no table byte, and ignores
		// offset.
		byte bs[] = new byte[tablen+1]; int i = -1;
		// With this and the pre-increment, the first byte read is encodedData[offset + 5]; tablen
		// 2 reads offset + 5 and offset + 6.
		offset += 4;
		do {
			i++;
			// The byte cast keeps only the low eight bits of v, so a large or negative v wraps.
			bs[i] = (byte) v;
			if (i == tablen)
				break;
			v = v - encodedData[++offset] - 8; // decode
		} while (true);

		// This constructor sets each char's high byte to 0, so each byte maps to a char from 0 to
		// 255 without charset decoding.
		return (new String(bs, 0));
	}
}
