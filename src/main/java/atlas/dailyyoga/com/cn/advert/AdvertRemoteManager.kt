/*
 * Keeps the advert remote configuration current. At construction it applies the cached config,
 * falling back to the bundled JSON. Later it pulls from the server, persists the raw response and
 * notifies listeners. Errors are forwarded to the advert error tracker.
 */
package atlas.dailyyoga.com.cn.advert

import atlas.dailyyoga.com.cn.AdvertAnalyticsNotifier
import atlas.dailyyoga.com.cn.AnalyticsLog
import atlas.dailyyoga.com.cn.ReportError
import atlas.dailyyoga.com.cn.remote.IRemoteManager
import atlas.dailyyoga.com.cn.util.Dispatcher

class AdvertRemoteManager(private val config: AdvertConfig, private val storage: AdvertAnalyticsStorage) : IRemoteManager("AdvertRemoteManager", Dispatcher.getAdvertRemoteInstance()) {
    companion object {
        const val TAG = "AdvertRemoteManager"
    }

    init {
        applyConfigFromCache()
    }

    override fun applyConfigFromCache() {
        val rConfig: String? = storage.getRemoteConfig()
        AnalyticsLog.d(TAG, "applyConfigFromCache()--remoteConfig: $rConfig")
        var tempConfig = rConfig?.run { parseRemoteConfig(this) }
        // The bundled configJson is used when nothing is cached or when the cached config fails
        // isAvailableSecreteKey.
        if (null == tempConfig || !tempConfig.isAvailableSecreteKey()) {
            tempConfig = parseRemoteConfig(config.configJson)
        }
        // If neither source yields a config, remoteConfig keeps its earlier value.
        if (null != tempConfig) {
            AnalyticsLog.d(TAG, "applyConfigFromCache()--tempConfig: $tempConfig")
            remoteConfig = tempConfig
        }
    }

    override fun saveConfigResponse(response: String) {
        storage.saveRemoteConfig(response)
        AdvertAnalyticsNotifier.notifyConfig()
    }

    fun pullConfigFromServer() {
        pullConfigFromServer("${config.serverUrl}/keys", "YOUR_CONFIG_SECRET_KEY")
    }

    override fun reportError(error: ReportError, message: String?) {
        AdvertTrackReportError.getInstance().trackReportError(error, message)
    }
}
