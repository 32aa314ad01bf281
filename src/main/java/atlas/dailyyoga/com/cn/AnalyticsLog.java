/*
 * Routes all SDK logging through Android Log behind one global on/off flag. Messages are prefixed
 * with the caller's tag in brackets. The Android tag is picked from three fixed tags by matching
 * substrings of the caller's tag. The nested Logger skips that routing and logs under a fixed base
 * tag instead, while still obeying the same flag.
 */
package atlas.dailyyoga.com.cn;

import android.text.TextUtils;
import android.util.Log;

/**
 * 分析 SDK (库) 内部使用的日志门面<br>
 * 所有 log 调用通过此类统一路由，可方便地集中控制日志输出，避免在 SDK 中散落大量 {@link Log} 调用。
 */
public class AnalyticsLog {

    /** 默认 tag */
    private static final String DEFAULT_TAG = "CoreAnalyticsLibrary";

    /**
     * These are the routing targets returned by getRouteTag, next to DEFAULT_TAG.
     */
    private static final String DATA_SDK_TAG = "DataAnalyticsSDK";
    private static final String ADVERT_SDK_TAG = "AdvertAnalyticsSDK";

    /** 是否启用 SDK 内部日志输出 */
    private static boolean enableLog = true;

    // ------------------- 开关控制 -------------------

    public static void setEnableLog(boolean enabled) {
        enableLog = enabled;
    }

    public static boolean isEnabled() {
        return enableLog;
    }

    public static boolean isLogEnabled() {
        return enableLog;
    }

    // ------------------- debug (按 info 输出) -------------------

    public static void d(String tag, String msg) {
        // Debug calls are written at info level through info(), not with Log.d.
        if (!enableLog) return;
        info(tag, msg, null);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        if (!enableLog) return;
        info(tag, msg, throwable);
    }

    // ------------------- info -------------------
    public static void info(String tag, String msg, Throwable throwable) {
        // info does not check enableLog itself; each public wrapper checks it first, so a direct
        // call to info logs even when logging is off. Example: tag "DataSync" and msg "ok" give
        // Log.i("DataAnalyticsSDK", "[DataSync] ok"). A null or empty tag gives no prefix and the
        // default tag.
        Log.i(
                getRouteTag(tag),
                (TextUtils.isEmpty(tag) ? "" : "[" + tag + "] ") + msg,
                throwable
        );
    }

    public static void i(String tag, String msg) {
        if (!enableLog) return;
        info(tag, msg, null);
    }

    public static void i(String tag, String msg, Object... args) {
        if (!enableLog) return;
        // Formatting happens only after the flag check, so nothing is formatted when logging is
        // off. A format string that does not match args throws IllegalFormatException to the
        // caller.
        String formattedMsg = String.format(msg, args);
        info(tag, formattedMsg, null);
    }

    public static void i(String tag, Throwable throwable) {
        if (!enableLog) return;
        // The message is empty, so only the bracketed tag and the stack trace appear.
        info(tag, "", throwable);
    }

    public static void i(String tag, String msg, Throwable throwable) {
        if (!enableLog) return;
        info(tag, msg, throwable);
    }

    // ------------------- error -------------------
    public static void e(String tag, String msg) {
        if (!enableLog) return;
        Log.e(
                getRouteTag(tag),
                (TextUtils.isEmpty(tag) ? "" : "[" + tag + "] ") + msg
        );
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (!enableLog) return;
        Log.e(
                getRouteTag(tag),
                (TextUtils.isEmpty(tag) ? "" : "[" + tag + "] ") + msg,
                throwable
        );
    }

    // ------------------- printStackTrace -------------------

    public static void printStackTrace(Throwable throwable) {
        if (!enableLog) {
            return;
        }
        // A null throwable logs nothing, and a non-null one always goes to DEFAULT_TAG with an
        // empty message.
        if (throwable != null) {
            Log.e(DEFAULT_TAG, "", throwable);
        }
    }

    /**
     * "Advert" is checked first, so "AdvertDataTask" routes to ADVERT_SDK_TAG. Matching is
     * case-sensitive, so "dataTask" falls through to DEFAULT_TAG, as does a null tag.
     */
    private static String getRouteTag(String tag) {
        if (tag != null) {
            if (tag.contains("Advert")) {
                return ADVERT_SDK_TAG;
            } else if (tag.contains("Data") || tag.contains("Atlas")) {
                return DATA_SDK_TAG;
            }
        }
        return DEFAULT_TAG;
    }

    // ------------------- 带 tag 的 Logger -------------------

    /**
     * 创建带固定前缀的日志器<br>
     * 便于在一个类/模块内部统一打印 SDK 日志
     */
    public static Logger getLogger(String baseTag) {
        return new Logger(baseTag);
    }

    /** 带统一前缀的日志器 */
    public static class Logger {
        private final String baseTag;

        public Logger(String baseTag) {
            this.baseTag = baseTag;
        }

        public void d(String tag, String msg) {
            // Unlike the outer d, this uses Log.d. The tag is always bracketed, so a null tag
            // prints as "[null] msg".
            if (isEnabled()) Log.d(baseTag, "[" + tag + "] " + msg);
        }

        public void i(String tag, String msg) {
            if (isEnabled()) Log.i(baseTag, "[" + tag + "] " + msg);
        }

        public void e(String tag, String msg) {
            if (isEnabled()) Log.e(baseTag, "[" + tag + "] " + msg);
        }

        public void e(String tag, String msg, Throwable throwable) {
            if (isEnabled()) Log.e(baseTag, "[" + tag + "] " + msg, throwable);
        }
    }
}
