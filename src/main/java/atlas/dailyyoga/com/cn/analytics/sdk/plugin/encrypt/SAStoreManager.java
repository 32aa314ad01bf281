package atlas.dailyyoga.com.cn.analytics.sdk.plugin.encrypt;

import android.content.Context;
import android.content.SharedPreferences;

import atlas.dailyyoga.com.cn.analytics.sdk.util.SASpUtils;

/**
 * SDK 持久化数据的存储：普通 SharedPreferences，不加密。
 */
public class SAStoreManager {
    private static final String SP_NAME = "atlas_data_store";
    private static final SAStoreManager INSTANCE = new SAStoreManager();

    private volatile SharedPreferences mPreferences;

    public static SAStoreManager getInstance() {
        return INSTANCE;
    }

    /** Sets up the store; called at SDK start before any persistent value is read. */
    public void registerPlugins(Context context) {
        mPreferences = SASpUtils.getSharedPreferences(context, SP_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }
}
