/*
 * Keeps activation state in a private SharedPreferences file: the activated flag, the pending
 * report as a JSON string, and a remote config string. Every write uses apply(), so the change
 * shows in memory at once and reaches disk later. Parse and serialization failures are logged and
 * sent to the error tracker. They become a null result or a skipped write, not an exception.
 */
package atlas.dailyyoga.com.cn.advert

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import atlas.dailyyoga.com.cn.ReportError

import org.json.JSONObject

class AdvertAnalyticsStorage(context: Context) {
    /**
     * AdvertAnalyticsAPI opens a file of the same name, so its needs_attribution_report key sits
     * beside these keys.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * This reads false until a successful report sets it.
     */
    var isActivated: Boolean
        get() = prefs.getBoolean(KEY_ACTIVATED, false)
        set(activated) {
            prefs.edit().putBoolean(KEY_ACTIVATED, activated).apply()
        }

    fun getRemoteConfig(): String? {
        return prefs.getString(KEY_REMOTE_CONFIG, null)
    }

    fun saveRemoteConfig(configJson: String) {
        prefs.edit().putString(KEY_REMOTE_CONFIG, configJson).apply()
    }

    fun getActivationData(): AdvertActivationData? {
        // A missing key returns null. Unparseable JSON also returns null, so trackActivation
        // builds fresh data and retrySendActivationReport sends nothing.
        val json = prefs.getString(KEY_PENDING_DATA, null) ?: return null
        return try {
            AdvertActivationData.fromJSONObject(JSONObject(json))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse saved activation data: ${e.message}")
            AdvertTrackReportError.getInstance().trackReportError(
                ReportError.STORAGE_ERROR, 
                "AdvertAnalyticsStorage.getActivationData: ${e.message}"
            )
            null
        }
    }

    /**
     * If serialization fails, nothing is written and any previously saved data stays as it was.
     */
    fun saveActivationData(data: AdvertActivationData) {
        try {
            val json = data.toJSONObject().toString()
            prefs.edit().putString(KEY_PENDING_DATA, json).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save activation data: ${e.message}")
            AdvertTrackReportError.getInstance().trackReportError(
                ReportError.STORAGE_ERROR, 
                "AdvertAnalyticsStorage.saveActivationData: ${e.message}"
            )
        }
    }

    fun clearActivationData() {
        prefs.edit().remove(KEY_PENDING_DATA).apply()
    }

    companion object {
        private const val TAG = "AdvertAnalytics.Storage"
        private const val PREFS_NAME = "advert_analytics_prefs"
        private const val KEY_ACTIVATED = "is_activated"
        private const val KEY_PENDING_DATA = "pending_activation_data"
        private const val KEY_REMOTE_CONFIG = "remote_config"
    }
}
