/*
 * networkType reads the active NetworkInfo and turns it into a short label, delegating mobile
 * connections to mobileType, which groups TelephonyManager subtype constants by generation. No
 * manager, no active network, or one that is not connected all give "NONE"; types it does not know
 * and any exception give "UNKNOWN".
 */
package atlas.dailyyoga.com.cn.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import atlas.dailyyoga.com.cn.AnalyticsLog;

public class NetworkUtils {

    /**
     * The active connection as a short name: WIFI, ETHERNET, 2G, 3G, 4G, 5G, NONE, or UNKNOWN
     * when the kind cannot be told.
     */
    public static String networkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager is treated the same as having no network.
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            // An active network that is still connecting, for example, counts as not connected and
            // yields "NONE".
            if (info == null || !info.isConnected()) {
                return "NONE";
            }
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "WIFI";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ETHERNET";
                case ConnectivityManager.TYPE_MOBILE:
                    // Only mobile connections look at the subtype; for example NETWORK_TYPE_LTE
                    // gives "4G".
                    return mobileType(info.getSubtype());
                default:
                    // Other transport types, such as TYPE_BLUETOOTH or TYPE_VPN, land here.
                    return "UNKNOWN";
            }
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
            // A SecurityException, for example from a missing network-state permission, is
            // reported as "UNKNOWN" rather than "NONE".
            return "UNKNOWN";
        }
    }

    /**
     * A subtype missing from every group, such as NETWORK_TYPE_UNKNOWN, falls to the default and
     * returns "UNKNOWN".
     */
    private static String mobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN is grouped with LTE and labelled "4G".
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "UNKNOWN";
        }
    }
}
