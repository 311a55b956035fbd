/*
 * Converts a Properties map to and from one flat string so it can travel as a single bundle value.
 * saveToString writes each key, a one-character separator, the value and a one-character
 * terminator. loadFromString splits the text on that terminator and cuts each piece at its first
 * '='. Both characters come from decode, so the two methods only agree while decode keeps
 * returning the same characters for 0 and 1.
 */
package com.fenronor.common.connectivity;

import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class CommunicationUtils {
/**
 * Defines a Properties object as String 
 * @param props the Properties object 
 * @return the resulting String
 */
  public static String saveToString (Properties props) {
	  StringBuffer buff = new StringBuffer();
	  // propertyNames also walks default keys and has no fixed order, so the output order can
	  // vary; an empty map gives an empty string.
	  Enumeration names = props.propertyNames();
	  while (names.hasMoreElements()) {
		  String propName = (String) names.nextElement();
		  buff.append(propName);
		  buff.append(decode(0));
		  buff.append(props.getProperty(propName));
		  buff.append(decode(1));
	  }
	  return buff.toString();
  }
  
/**
 * Defines a String into a Properties object
 * @param aString the corresponding String
 */
  public static Properties loadFromString (String aString) {
	  Properties props = new Properties();
	  // StringTokenizer drops empty tokens, so doubled or trailing terminators add no entries.
	  StringTokenizer st = new StringTokenizer(aString, decode(1));
	  String key = null;
	  int valueStart = 0;
	  int end = 0;
	  while (st.hasMoreTokens()) {
		  String str = st.nextToken();
		  // end is the offset just past the current token in aString; the search starts from the
		  // previous end so repeated text maps to the right occurrence.
		  end = aString.indexOf(str, end) + str.length();
		  int separatorIndex = str.indexOf('=');
		  // A token without '=' is the rest of a value that held the terminator: the value runs on.
		  if (separatorIndex < 0) {
			  if (key != null) props.setProperty(key, aString.substring(valueStart, end));
			  continue;
		  }
		  key = str.substring(0,separatorIndex);
		  // Offset in aString just after '='. Example: token "a=b" at the start ends at 3, so
		  // valueStart = 3 - 3 + 1 + 1 = 2, where "b" begins.
		  valueStart = end - str.length() + separatorIndex + 1;
		  props.setProperty(key,str.substring(separatorIndex + 1,str.length()));
	  }
	  return props;
  }
  // Returns the one-character separator with the given number.
  private static String decode(int o) {
    o=61-(o*51);
    byte[] r = encodedStrings; 
    byte [] xy = new byte[1]; 
    // The table is a non-null constant, so this branch never runs and the byte always comes from
    // o.
    if (r==null) {o=3;} 
    int ss = o;
    xy[0] = (byte) ss;
    return new String(xy,0);
  }
  private static final byte encodedStrings[] = {96,-59,-41,31};
  
}
