/*
 * Connects the Android bind callbacks to the IConnectActivity that owns the connection. On connect
 * it wraps the binder in a Messenger, stores it on the activity and sends a register message at
 * once. That message's replyTo is the activity's own Messenger, so the service has an address for
 * its answers. On disconnect it clears the stored Messenger, which MessageHandler reads to decide
 * whether to send or retry. Logging only happens when the activity enables it, with tag and text
 * built by decode.
 */
package com.fenronor.common.connectivity;

import fenronor.pd.common.IConnectivityConst;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Connection class for the Activity to bind to services
 *
 */
public class FenronorServiceConnection implements ServiceConnection {
        
  /**
   * The owner of both Messengers; this class only reads and writes them through the interface.
   */
  private IConnectActivity activity;
    
  public FenronorServiceConnection(IConnectActivity theActivity) {
	activity = theActivity;
  }
  
  public void onServiceConnected(ComponentName className, IBinder service) {
	if (activity.isLogEnabled())
	    { Log.i(decode(99,19,encodedStrings[28]),this.getClass().getName()+decode(26,encodedStrings[107],encodedStrings[107]-3));}
    // Must be stored before the send below, which fetches it back through getServiceMessenger.
    activity.setServiceMessenger(new Messenger(service));
   try {
     Message msg = Message.obtain(null, 
                         IConnectivityConst.MSG_REGISTER_CLIENT);
     // Gives the service the activity's Messenger as the return address for its replies.
     msg.replyTo = activity.getActivityMessenger();
     // If this send fails, the exception is swallowed and the service Messenger stays stored.
     activity.getServiceMessenger().send(msg);
   } catch (RemoteException e) {
     // we do nothing
   }
   if (activity.isLogEnabled())
	    { Log.i(decode(99,19,encodedStrings[28]),this.getClass().getName()+decode(76,encodedStrings[27],encodedStrings[27]-4));}
  }

  public void onServiceDisconnected(ComponentName className) {
	if (activity.isLogEnabled())
	    { Log.i(decode(99,19,encodedStrings[28]),this.getClass().getName()+decode(encodedStrings[9],encodedStrings[9]+1,encodedStrings[9]+1));}
	
    // Messages sent until the service is connected again wait for it.
    activity.setServiceMessenger(null);

	if (activity.isLogEnabled())
	    { Log.i(decode(99,19,encodedStrings[28]),this.getClass().getName()+decode(encodedStrings[1],encodedStrings[28],encodedStrings[28]-1));}

  }
  // Rebuilds a string from the encoded table: each next char is derived from the previous one.
  private static String decode(int indexOffset, int lengthOffset, int seed) {
    int index = indexOffset+4;
    byte[] data = encodedStrings;
    // Output length is 28 minus lengthOffset, and a larger lengthOffset gives a shorter string.
    byte [] out = new byte[28-lengthOffset]; 
    int value = (seed*33)+32;
    for (int n=0;;) {
      out[n] = (byte) value;
      if (n==out.length-1) { break; }
      n++;
      index++;
      // Each next value adds the next table byte plus 5, reading from indexOffset + 5 onward; the
      // byte cast keeps only the low 8 bits.
      value = value+data[index]+5;
    }
  
    // The hibyte form of the String constructor makes each char the unsigned byte with a zero high
    // byte, so chars stay in 0 to 255.
    return new String(out,0);
  }
  private static final byte encodedStrings[] = {111,50,-123,-59,74,-6,
      -32,13,8,-1,-18,-11,-3,-38,32,5,-21,7,-6,-5,-14,-7,12,-20,-6,
      -73,64,4,1,-7,2,74,-6,-32,13,8,-1,-18,-11,-3,-39,39,-6,-5,-14,
      -7,12,-20,-6,-73,64,4,1,-7,2,74,-6,-32,13,8,-1,-18,-11,-3,-38,
      32,5,-21,7,-6,-5,-14,-7,12,-20,-6,-73,64,14,-20,6,74,-6,-32,13,
      8,-1,-18,-11,-3,-39,39,-6,-5,-14,-7,12,-20,-6,-73,64,14,-20,6,
      40,-18,1,3,-13,-24,-13,5};
  
}
