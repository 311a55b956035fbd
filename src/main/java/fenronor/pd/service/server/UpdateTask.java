/*
 * A Runnable that builds a query from the device id, the app key and the log value set through
 * setValue, encodes it with EncodingUtil and sends it once through ServerClient, passing the
 * class's simple name, 30000 and true. Call setValue before run; otherwise string concatenation
 * puts the text null into the log part.
 */
package fenronor.pd.service.server;

import fenronor.pd.common.util.EncodingUtil;
import fenronor.pd.service.util.ServerClient;

/**
 * Sends one log message for this device and app to the server.
 */
public class UpdateTask implements Runnable {
    private final String deviceId;
    private final String appKey;
    private String value;

    public UpdateTask(String deviceId, String appKey) {
        this.deviceId = deviceId;
        this.appKey = appKey;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void run() {
        String request = EncodingUtil.encodeString("id=" + deviceId + "&app=" + appKey + "&log=" + value);
        ServerClient.getDataFromServerSingle(request, getClass().getSimpleName(), 30000, true);
    }
}
