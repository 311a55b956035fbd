/*
 * Runs the client side of a Messenger exchange with a service. Incoming MSG_SET_VALUE messages
 * carry a string in their bundle under a key built by decode. That string is parsed with
 * CommunicationUtils.loadFromString and the result is handed to the activity. sendMessage packs a
 * string under the same key; while no service Messenger is stored it retries every 500 ms until
 * one is. unregistrate tells the service to drop this client. Every send depends on the Messengers
 * held by the activity.
 */
package com.fenronor.common.connectivity;

import fenronor.pd.common.IConnectivityConst;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class MessageHandler extends Handler {
	private IConnectActivity activity = null;
	public MessageHandler(IConnectActivity theActivity) {
		activity = theActivity;
	}
	
    @Override
    public void handleMessage(Message msg) {
		if (activity.isLogEnabled())
		    { Log.i(activity.getTag(),this.getClass().getName()+decode(encodedStrings[11],encodedStrings[37],encodedStrings[19]));} 
        switch (msg.what) {
        case IConnectivityConst.MSG_SET_VALUE:
              
            // Same decode arguments as in sendMessage, so the key read here is the one written
            // there.
            String strMessage = msg.getData().getString(decode(encodedStrings[8],encodedStrings[8]|0x63,encodedStrings[8]));
    		if (activity.isLogEnabled())
    		    { Log.i(activity.getTag(),this.getClass().getName()+decode(-encodedStrings[36],53,encodedStrings[19])+strMessage);} 
        	// Each message gives the activity a new Properties object.
        	activity.setIncomingMessage(CommunicationUtils.loadFromString(strMessage));
        	

            break; 
        default:
            // Any other code goes to Handler, whose base implementation does nothing with it.
            super.handleMessage(msg);
        }
		if (activity.isLogEnabled())
		    { Log.i(activity.getTag(),this.getClass().getName()+decode(-encodedStrings[5],81,encodedStrings[19]));} 
    }
    
	public boolean sendMessage(final String strMessage) {
		if (activity.isLogEnabled())
		    { Log.i(activity.getTag(),this.getClass().getName()+decode(cipherKey>>>1,102,encodedStrings[19]));} 
	    try {
		    	Bundle msgBundle = new Bundle(); 
		        msgBundle.putString(decode(encodedStrings[8],encodedStrings[8]|0x63,encodedStrings[8]), strMessage); 
		        Message activityMessage = new Message();
		        activityMessage.setData(msgBundle); 
		        // Lets the service answer this activity directly.
		        activityMessage.replyTo = activity.getActivityMessenger(); 
		        activityMessage.what = IConnectivityConst.MSG_SET_VALUE;
		    	// Null until FenronorServiceConnection stores a Messenger on connect, and again
		    	// after a disconnect.
		    	if (activity.getServiceMessenger() != null) {
		    		activity.getServiceMessenger().send(activityMessage);
		    		if (activity.isLogEnabled())
		    		    { Log.i(activity.getTag(),this.getClass().getName()+decode(-encodedStrings[7],-encodedStrings[7]|0x65,encodedStrings[19])+strMessage);} 
		    	}
		    	else {
		    		if (activity.isLogEnabled())
			    		    { Log.i(activity.getTag(),this.getClass().getName()+decode(encodedStrings[11],-encodedStrings[7],encodedStrings[19]));} 
		    		
		    		// Each message waits for the service on its own timer, which ends after its one try.
		    		final Timer timer = new Timer();
		    		  TimerTask retry = new TimerTask() {
		    		    @Override
		    		    public final void run() {
		    		      // Cancelling first ends this timer's thread, since each timer serves
		    		      // only one attempt.
		    		      timer.cancel();
		    		      sendMessage(strMessage);
		    		    }
		    		  };
		    		timer.schedule(retry, 500); 

		    	}
	    		if (activity.isLogEnabled())
	    		    { Log.i(activity.getTag(),this.getClass().getName()+decode(cipherKey&0x2f,encodedStrings[136],encodedStrings[19]));} 
	    	
		        // true means sent or queued for a retry, not delivered; only a RemoteException
		        // from send returns false.
		        return true;
	    } catch (RemoteException e) {
    		if (activity.isLogEnabled())
    		    { Log.i(activity.getTag(),this.getClass().getName()+decode(cipherKey&0x2f,encodedStrings[136],encodedStrings[19]));} 
	    	return false;
	    } 

		
	}
	
	/**
	 * Informs the service that this client is no longer available
	 * 
	 */
	public void unregistrate() {
		if (activity.isLogEnabled())
		    { Log.i(activity.getTag(),this.getClass().getName()+decode(-encodedStrings[5],encodedStrings[3],encodedStrings[19]));} 
		// With no bound service nothing is sent, and a failed send is ignored.
		if (activity.getServiceMessenger() != null) {
		    try {
		        Message msg = Message.obtain(null, IConnectivityConst.MSG_UNREGISTER_CLIENT);
		        msg.replyTo = activity.getActivityMessenger();
		        activity.getServiceMessenger().send(msg);
		    } catch (RemoteException e) {

		    }
		}
		if (activity.isLogEnabled())
		    { Log.i(activity.getTag(),this.getClass().getName()+decode(-encodedStrings[5],encodedStrings[3],encodedStrings[19]));} 

	}
	
	// Rebuilds a string from the encoded table: each next char is derived from the previous one.
	private static String decode(int lengthOffset, int indexOffset, int seed) {
	    // Output length is lengthOffset + 4; the first value is 100 - seed * 68.
	    int length = lengthOffset+4;
	    byte[] data = encodedStrings; 
	    byte [] tArray = new byte[length]; 
	    int value = (100-(seed*68));
	    int index = indexOffset+4;
	    for (int c=0; ; c++) {
	      tArray[c] = (byte) value;
	      index++;
	      if (c==length-1) { break; }
	      // Each next value adds the next table byte plus 8, starting one past indexOffset + 4;
	      // the byte cast keeps the low 8 bits.
	      value = value+data[index]+8;
	    }
	    return new String(tArray,0);
	  }
	  private static final byte encodedStrings[] = {85, 105, 83, 63, 64,
	      -15, 5, -18, 0, -15, -32, 16, 6, -8, -26, -2, -10, -77, 61, 1,
	      -2,-23, 5, 75,-22, 1,-18,-31, 16, 6, -8,-26, -2,-10,-77,60,
	      -7,-1,-19, 16,-28,-9, 75,-22, 1,-18,-31, 16, 6, -8,-26, -2,
	      -10,-77,61, 11,-23, 3,60,-11, 11,-27,-22,25,-10,-17,-3,-15,
	      77,-15,-4,-21,-6,-6, 2,-7,-10,-25, 11, -23,-77,61, 1, -2,
	      -23, 5,  64,-15, 5,-18, 0,-15,-32, 16, 6,-8,-26, -2,-10,-77,
	      61, 11, -23, 3,-11, 11, -27, 75, -22, 1, -18, -31, 16, 6, -8,
	      -26, -2, -10, -77, 61, 1, -2, -23, 5, 75, -22, 1, -18, -31, 16,
	      6, -8, -26, -2, -10, -77, 37, 16, 6, -8, -26, -2, -10, -51, -34};
	  /**
	   * Never written; it is only read, shifted or masked, as a source of decode arguments.
	   */
	  private static int cipherKey = 29;
	  }
