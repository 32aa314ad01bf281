/*
 * Parses decimal strings to long without throwing, returning a caller-chosen default, or zero,
 * instead.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.util;

import android.text.TextUtils;

import atlas.dailyyoga.com.cn.AnalyticsLog;

public final class NumberUtils {

    public static long parseLong(String value, long defaultVal) {
        if (TextUtils.isEmpty(value)) {
            return defaultVal;
        }
        long parseVal;
        try {
            parseVal = Long.parseLong(value);
        } catch (NumberFormatException e) {
            parseVal = defaultVal;
            AnalyticsLog.printStackTrace(e);
        }
        return parseVal;
    }

    public static long parseLongSafe(String value) {
        return parseLong(value, 0);
    }
}
