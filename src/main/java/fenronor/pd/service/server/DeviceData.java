/*
 * Returns the platform ANDROID_ID setting, read through the given context's content resolver. The
 * class holds no state.
 */
package fenronor.pd.service.server;

import android.content.Context;
import android.provider.Settings;

public class DeviceData {

    public String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
