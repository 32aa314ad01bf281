/*
 * Reads basic device facts: Android ID, brand, model, manufacturer, OS version, language, time
 * zone, user agent and natural screen size, and it classifies the device as TV, pad or phone. The
 * Android ID is cached in a static field, and values found in a small list of placeholder IDs are
 * rejected. Several getters fall back to "UNKNOWN" or a default instead of throwing. It also makes
 * random 16-character alphanumeric strings.
 */
package atlas.dailyyoga.com.cn.util;

import android.annotation.SuppressLint;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebSettings;

import atlas.dailyyoga.com.cn.AnalyticsLog;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Device工具类
 * 用来获取基本的设备信息
 */
public class DeviceUtils {
    private static final String TAG = "DeviceUtils";


    public enum DeviceType {
        PHONE,
        PAD,
        TV,
        WATCH,
        UNKNOWN
    }
    /**
     * Stored in lowercase to match the lowercased ID in isValidAndroidId; an ID in this list is
     * treated as absent.
     */
    private static final List<String> mInvalidAndroidId = new ArrayList<String>() {
        {
            add("9774d56d682e549c");
            add("0123456789abcdef");
            add("0000000000000000");
        }
    };

    /**
     * 16 picks from 62 symbols with SecureRandom give about 95 bits of randomness.
     */
    public static String generateRandomString() {
        StringBuilder sb = new StringBuilder(16);
        String characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new SecureRandom();
        for (int i = 0; i < 16; i++) {
            int index = random.nextInt(characters.length());
            sb.append(characters.charAt(index));
        }
        return sb.toString();
    }

    /**
     * Shared cache; an empty value means not read yet or invalid, so an invalid ID is read from
     * Settings again on every call.
     */
    private static String androidID = "";

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        try {
            if (TextUtils.isEmpty(androidID)) {
                AnalyticsLog.i(TAG, "AtlasData getIdentifier");
                androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (!isValidAndroidId(androidID)) {
                    // Invalid IDs are returned as "" rather than the placeholder value.
                    androidID = "";
                }
            }
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
        }
        return androidID;
    }

    public static boolean isValidAndroidId(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        // Lowercases with the default locale before comparing, so the check ignores case.
        return !mInvalidAndroidId.contains(id.toLowerCase(Locale.getDefault()));
    }

    public static String getBrand() {
        try {
            if (Build.BRAND != null) {
                return Build.BRAND.trim().toUpperCase();
            }
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
        }
        return "UNKNOWN";
    }
    public static String getLanguage(Context context) {
        // LocaleList needs API level 24; the first entry is the user's preferred language,
        // returned as a tag such as "en-US".
        LocaleList localeList = context.getResources().getConfiguration().getLocales();
        Locale locale;
        if (!localeList.isEmpty()) {
            locale = localeList.get(0);  // 获取第一个语言环境
        } else {
            locale = Locale.getDefault();  // 回退到默认语言环境
        }
        return locale != null ? locale.toLanguageTag() : "en-US";
    }

    public static String getModel() {
        String model = Build.MODEL;
        return TextUtils.isEmpty(model) ? "UNKNOWN" : model.trim();
    }
    public static String getOS() {
        return "Android";
    }


    /**
     * Returns {width, height} in pixels for the natural (rotation 0) orientation, using the real
     * size including system bars. For example, a phone at ROTATION_90 reporting 2400x1080 gives
     * {1080, 2400}.
     */
    public static int[] getDeviceSize(Context context) {
        int[] size = new int[2];
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            int rotation = display.getRotation();
            Point outPoint = new Point();
            display.getRealSize(outPoint);
            int screenWidth = outPoint.x;
            int screenHeight = outPoint.y;
            size[0] = getNaturalWidth(rotation, screenWidth, screenHeight);
            size[1] = getNaturalHeight(rotation, screenWidth, screenHeight);
        } catch (Exception e) {
            // Fallback size follows the current orientation and is not corrected for rotation;
            // without resources it stays {0, 0}.
            if (context.getResources() != null) {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                size[0] = dm.widthPixels;
                size[1] = dm.heightPixels;
            }
        }
        return size;
    }
    public static String getManufacturer() {
        try {
            if (Build.MANUFACTURER != null) {
                return Build.MANUFACTURER.trim().toUpperCase();
            }
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
        }
        return "UNKNOWN";
    }
    public static String getOSVersion() {
        String osVersion = Build.VERSION.RELEASE;
        if (osVersion == null) {
            osVersion = "Android";
        }
        return osVersion;
    }

    public static String getUserAgent(Context context){
        try {
            // May throw when no WebView is available; the fallback system property can be null.
            return WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            // 如果WebSettings获取失败，使用系统默认UA（但可能不完整）
            return System.getProperty("http.agent");
        }
    }
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    private static int getNaturalWidth(int rotation, int width, int height) {
        // Rotations 90 and 270 swap the axes back to the natural orientation.
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? width : height;
    }
    private static int getNaturalHeight(int rotation, int width, int height) {
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180 ? height : width;
    }
    /**
     * TV is tested first so a large TV screen isn't reported as a pad; WATCH is never returned.
     */
    public static DeviceType getDeviceType(Context context) {
        if (context == null) {
            return DeviceType.UNKNOWN;
        }

        // 首先检查是否是TV（Android TV系统）

        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() ==
                Configuration.UI_MODE_TYPE_TELEVISION) {
            Log.d(TAG, "Device identified as TV via UiModeManager");
            return DeviceType.TV;
        }

        // 使用屏幕尺寸判断（平板 vs 手机）
        if (isTabletByWidth(context)) {
            Log.d(TAG, "Device identified as Pad (Tablet)");
            return DeviceType.PAD;
        }

        // 默认为手机
        Log.d(TAG, "Device identified as Phone");
        return DeviceType.PHONE;
    }


    private static boolean isTabletByWidth(Context context) {
        Configuration config = context.getResources().getConfiguration();

        // 最小宽度大于等于600dp通常是平板
        int minScreenWidthDp = config.smallestScreenWidthDp;
        // smallestScreenWidthDp is the shorter screen side in dp, so the result doesn't change
        // with rotation.
        return minScreenWidthDp >= 600;
    }

}
