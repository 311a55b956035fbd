/*
 * Static helpers: a distance that delegates to MainAlgorithm.getAbsDistance, and a blocking poll
 * for an active network connection.
 */
package fenronor.pd.service.util;

import fenronor.pd.service.MainAlgorithm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class GeneralUtil {

    public static double getAbsDistance(Point pointA, Point pointB) {
        return MainAlgorithm.getAbsDistance(pointA, pointB);
    }

    /**
     * Polls the connectivity manager until a network is connected or the time is up.
     *
     * @return whether a network is connected
     */
    public static boolean WaitForDataConnection(Context context, int ms) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first check happens before any sleep, and later checks follow every 500 ms. Example:
        // ms 1200 checks at 0, 500, 1000 and 1500 ms, then returns false. An ms of 0 or less
        // checks once. The calling thread is blocked for up to about ms + 500 ms.
        for (int waited = 0; ; waited += 500) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
            if (waited >= ms) {
                return false;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with false.
                return false;
            }
        }
    }
}
