/*
 * Binds to a service component given by package and class name, sends it OptionsData as text and
 * shows each reply as UIData text in a single TextView. onCreate must build the MessageHandler
 * first, then the Messenger that wraps it, then the FenronorServiceConnection, and only then bind.
 * Replies arrive through setIncomingMessage, which converts the Properties to a string with
 * CommunicationUtils, loads that string into a new UIData and displays its saved form. onDestroy
 * unregisters the handler before unbinding.
 */
package com.fenronor.common.connectivity;

import fenronor.pd.common.OptionsData;
import fenronor.pd.common.UIData;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.widget.TextView;

import java.util.Properties;

/**
 * An example client: binds to the service, sends it OptionsData and shows the UIData it gets.
 */
public class ExampleClientActivity extends Activity implements IConnectActivity {
    public static final String SERVICE_PACKAGE = "fenronor.pd.service";
    public static final String SERVICE_CLASS = "fenronor.pd.service.MobilityService";

    /**
     * Stays null until setServiceMessenger is called; nothing in this class sets it.
     */
    private Messenger serviceMessenger;
    private Messenger activityMessenger;
    private FenronorServiceConnection connection;
    private MessageHandler messageHandler;
    private TextView view;
    private UIData lastData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new TextView(this);
        setContentView(view);
        setMessageHandler(new MessageHandler(this));
        // Reads the field set on the previous line; swapping the two would wrap a null handler.
        setActivityMessenger(new Messenger(messageHandler));
        setConnection(new FenronorServiceConnection(this));
        // The connection field must be assigned before this call passes it, and onDestroy unbinds
        // with the same object.
        bindService(new Intent().setClassName(SERVICE_PACKAGE, SERVICE_CLASS), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        messageHandler.unregistrate();
        unbindService(connection);
        super.onDestroy();
    }

    /** Sends the options to the service. */
    public void sendOptions(OptionsData options) {
        messageHandler.sendMessage(options.saveToString());
    }

    /** The latest UIData the service sent, or null. */
    public UIData lastData() {
        return lastData;
    }

    public void setIncomingMessage(Properties mess) {
        // Each message replaces lastData with a new UIData instead of loading into the old one.
        lastData = new UIData();
        lastData.loadFromString(CommunicationUtils.saveToString(mess));
        view.setText(lastData.saveToString());
    }

    public void setServiceMessenger(Messenger mess) {
        serviceMessenger = mess;
    }

    public Messenger getServiceMessenger() {
        return serviceMessenger;
    }

    public void setActivityMessenger(Messenger activityMessenger) {
        this.activityMessenger = activityMessenger;
    }

    public Messenger getActivityMessenger() {
        return activityMessenger;
    }

    public void setConnection(FenronorServiceConnection connection) {
        this.connection = connection;
    }

    public FenronorServiceConnection getConnection() {
        return connection;
    }

    public void setMessageHandler(MessageHandler messageHandler) {
        this.messageHandler = messageHandler;
    }

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    public boolean isLogEnabled() {
        return false;
    }

    public String getTag() {
        return getClass().getSimpleName();
    }
}
