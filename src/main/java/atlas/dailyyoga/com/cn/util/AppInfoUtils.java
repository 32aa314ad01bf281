package atlas.dailyyoga.com.cn.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import atlas.dailyyoga.com.cn.AnalyticsLog;

public class AppInfoUtils {

    /**
     * The app's versionName, or "" when it is unset or cannot be read; never null.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (packageInfo.versionName != null) {
                return packageInfo.versionName;
            }
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
        }
        return "";
    }
}
