/*
 * Looks up a route between two coordinates on a background thread, reads its travel time, logs it
 * and broadcasts it in an Intent for receivers to pick up. The request options, log tag, log text
 * and extra key are all rebuilt by decryptString from one shared byte table. If no route text
 * comes back, the broadcast carries 0.
 */
package fenronor.pd.service;

import fenronor.pd.service.util.ServerClient;
import fenronor.pd.service.util.XmlParser;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class YoursTask {

	public void run(final Context context, final double startLat,
			final double startLon, final double endLat, final double endLon) {
		// run returns at once; the result reaches the caller only through the broadcast.
		new Thread(new Runnable() {

			public void run() {

				String routeOption=decryptString(51,12,3);
				String requestOption=decryptString(70,0,0);
				String xml_route = ServerClient.getRouteFromYOURS(
						Double.toString(startLat), Double.toString(startLon),
						Double.toString(endLat), Double.toString(endLon),
						routeOption, 8000,
						requestOption);

				// Stays 0 when the server gives nothing, so receivers cannot tell a failed lookup
				// from a zero time.
				int walking_time = 0;
				if (xml_route != null) {
					XmlParser xmlParse = new XmlParser(xml_route);
					walking_time = xmlParse.getRouteTravelTime();
				}
				String _TAG = decryptString(39,53,12);
				Log.i(_TAG, new StringBuilder(decryptString(70,24,4)).append(startLat)
						.append(decryptString(0,32,5)).append(startLon).append(decryptString(0,38,3))
						.append(endLat).append(decryptString(0,6,3)).append(endLon)
						.append(decryptString(0,17,2)).append(walking_time).toString());

				// Receivers registered for MobilityService.FENRONOR_WALKING_TIME get the time as
				// an int extra.
				Intent walkingTimeIntent = new Intent(
						MobilityService.FENRONOR_WALKING_TIME);
				walkingTimeIntent.putExtra(decryptString(84,62,6), walking_time);
				context.sendBroadcast(walkingTimeIntent);
			}
			
			// Each call reads its own run of these deltas, chosen by its offset argument.
			private static final byte[] TABLE=new byte[]{38,73,126,29,-16,-31,7,-31,-7,-38,7,-10,-22,-16,1,-3,-22,-36,-3,-15,-16,-9,-21,10,-25,-25,-10,-22,70,-19,-49,7,5,-69,56,-2,-17,-16,-47,21,-15,-63,-2,-17,-16,-47,7,5,-69,70,-25,-10,-22,-54,4,-1,-10,-27,-20,-12,70,-19,-49,21,-15,-63,-5,-14,-9};
				
				// Builds a string of (length + 4) bytes: each byte is the previous one plus a table entry plus 14
				private static String decryptString(int value, int offset, int length)
				{
					length += 4;
					// index is incremented before each read, so the first entry used is TABLE[66 -
					// offset]; offset 12 with length 3 builds 7 bytes from TABLE[54] through
					// TABLE[59].
					int index = 65-offset;
					value = value+32;
					byte[] table = TABLE;
					int pos=0;
					byte[] c = new byte[length];
					// length now names the last slot of c, so the loop returns right after filling
					// it.
					length--;
					        
					   	int k=0;
					   	int j=0;
					   	int state;
					   
					   	if (table==null)
					   {
					      	k = value;
					      	j = index;
					      	state=0;
					   }else
					   {
					   	state=1;
					   }
					   do
					   {
					   	
				    	// State 1 stores a byte and fetches the next delta; state 0 adds it.
				    	if(state!=0)
				           {
				    		 		++index;
				             c [pos]= (byte)value;
				             if (pos == length)
				             {
				             	// With a zero high byte, each byte becomes one char from 0 to 255,
				             	// so negative bytes map to 128–255.
				             	return new String(c,0);
				             }
				             
				             ++pos;
				             k = value;
				             j = table[index];
				             state = 0;
				           }else
				           {
				             // The sum wraps modulo 256 when it is stored as a byte.
				             value = k+j+14;
				             state = 1;
				           }
				        }while (true);
					}
				
		}).start();
	}
}
