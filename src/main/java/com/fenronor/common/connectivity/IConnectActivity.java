/*
 * Holds the state that FenronorServiceConnection and MessageHandler share through the client
 * activity: the service and activity Messengers, the current connection and handler, each parsed
 * incoming message, and the logging switch and tag.
 */
package com.fenronor.common.connectivity;

import android.os.Messenger;

import java.util.Properties;

public interface IConnectActivity {

    public void setServiceMessenger(Messenger mess);
    public Messenger getServiceMessenger();
    public void setActivityMessenger(Messenger activityMessenger);
    public Messenger getActivityMessenger();
    public void setIncomingMessage(Properties mess);
    public void setConnection(FenronorServiceConnection connection);
    public FenronorServiceConnection getConnection();
    public void setMessageHandler (MessageHandler messageHandler);
    public MessageHandler getMessageHandler();
    public boolean isLogEnabled();
    public String getTag();
    
}
