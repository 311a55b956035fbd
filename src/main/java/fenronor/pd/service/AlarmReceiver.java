package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Starts the service when the alarm fires, unless a stored preference flag is set.
 */
public class AlarmReceiver extends BroadcastReceiver {
	public final static String CUSTOM_INTENT = "fenronor.pd.service.MobilityService";
	
	private static final byte[] strBytes = new byte[]{110,-9,112,-52,-20,7,-2,-19,-12,-4,20,-18,-5,-25,13,-21,-32,12,7,-2,-19,-12,-4,-24,27,-11,-5,-6,-17,-7,7,-19,0,2,-14,-63,60,-18,-60,63,-20,7,-2,-19,-12,-4,-61,25,28,-19,1,-3,-9,5,-1,-44,12,7,-2,-19,-12,-4};  


	/**
	 * Starts the service unless the stored flag is true; a missing flag counts as false, so the
	 * service also starts.
	 */
	public void onReceive(Context context, Intent intent){

		SharedPreferences preferences = context.getSharedPreferences(decodeString(strBytes[32], strBytes[14], strBytes[32]), Context.MODE_PRIVATE);
		if(!preferences.getBoolean(decodeString(- strBytes[27] ,strBytes[32], strBytes[50] ), false))
		{
			Intent serviceIntent = new Intent();
			serviceIntent.setAction(decodeString(strBytes[14], - strBytes[27], - strBytes[27] + 4));
			// The class name is the service's own, in this app's package.
			serviceIntent.setClassName(context.getPackageName(), MobilityService.class.getName());
			context.startService(serviceIntent);
		}		    
	}
	
	  // Decodes a string from strBytes: each character is the previous one plus the next table byte plus 6
	  private static String decodeString(int indexSeed, int charSeed, int lengthSeed) {
			byte[] od = strBytes;
			int j = 109 - 2 * charSeed;
			int b = 2 * indexSeed + 4;
			// The result always has 2 * lengthSeed + 13 characters, so lengthSeed 3 gives 19.
			byte[] wbb = new byte[2 * lengthSeed + 13];
			
			  int i = 0, di = 0;
			  boolean z = true;
			  if(od == null) {
			    di = b;
			    z = false;
			  }
			  outerloop: for( ; ; ) {
			    if(z) {
			      wbb[i] = (byte)j;
			      i += 1;
			      if(i == wbb.length) {
			        // With high byte 0, each byte becomes one char from 0 to 255.
			        return new String(wbb, 0);
			      }
			      z = false;
			      di = od[b];
			      continue outerloop;
			    }
			    b += 1;
			    j = j + di + 6;
			    z = true;
			  }
		}


}
