/*
 * setup registers a default-network callback with ConnectivityManager and forwards each
 * onAvailable call to the given Runnable. The callback is not kept or unregistered in this code.
 */
package atlas.dailyyoga.com.cn.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import atlas.dailyyoga.com.cn.AnalyticsLog;

public class NetworkMonitor {
    private static final String TAG = "NetworkMonitor";

    /**
     * Runs the callback each time a default network becomes available.
     */
    public static void setup(Context context, Runnable onAvailable) {
        // Any failure, such as a null manager, is only printed, so setup returns normally with no
        // callback in place.
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    AnalyticsLog.i(TAG, "network available");
                    // The Runnable runs directly inside the system callback, on the thread that
                    // delivers it.
                    onAvailable.run();
                }
            });
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
        }
    }
}
