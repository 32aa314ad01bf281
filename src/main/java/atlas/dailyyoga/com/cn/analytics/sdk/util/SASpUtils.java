/*
 * Passes the name and mode unchanged to Context.getSharedPreferences and returns its result.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SASpUtils {

    /**
     * 获取/创建SharedPreferences
     */
    public static SharedPreferences getSharedPreferences(Context context, String name, int mode) {
        return context.getSharedPreferences(name, mode);
    }
}
