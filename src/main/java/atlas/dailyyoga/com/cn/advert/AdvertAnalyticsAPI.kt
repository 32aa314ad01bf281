/*
 * Sets up activation reporting for ad attribution as one instance per process.
 * startWithConfigOptions builds that instance on the application context and configures the error
 * tracker. Storage, the remote config manager and the message sender all share one storage object.
 * Construction hooks two triggers, a notifier callback and the network monitor, that resend the
 * stored report, and it starts a config pull. trackActivation sends only while a report is needed
 * and not yet activated. It takes a snapshot of device and app data once and resends that same
 * snapshot on later attempts. getInstance throws until startWithConfigOptions has finished.
 */
package atlas.dailyyoga.com.cn.advert

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log

import atlas.dailyyoga.com.cn.AdvertAnalyticsNotifier
import atlas.dailyyoga.com.cn.AnalyticsLog
import atlas.dailyyoga.com.cn.util.AppInfoUtils
import atlas.dailyyoga.com.cn.util.DeviceUtils
import atlas.dailyyoga.com.cn.util.NetworkMonitor
import atlas.dailyyoga.com.cn.util.NetworkUtils

import org.json.JSONException

/**
 * The constructor is private, so instances come only from startWithConfigOptions.
 */
class AdvertAnalyticsAPI private constructor(val context: Context, val config: AdvertConfig) {
    private val storage: AdvertAnalyticsStorage = AdvertAnalyticsStorage(context)
    private val remoteManager: AdvertRemoteManager = AdvertRemoteManager(config, storage)
    /**
     * messages gets the same storage and remoteManager objects, so the activated flag and saved
     * data it changes are the ones trackActivation reads.
     */
    private val messages: AdvertAnalyticsMessages = AdvertAnalyticsMessages(remoteManager, storage, config)

    init {
        // Retry the stored activation report when notified
        AdvertAnalyticsNotifier.register { 
            messages.retrySendActivationReport() 
        }
        
        // Starts the config request when the object is built, because executeSendReport cannot
        // send without remoteManager.getSecreteKey().
        remoteManager.pullConfigFromServer()
        
        // Setup network monitoring using NetworkMonitor
        NetworkMonitor.setup(context) {
            messages.retrySendActivationReport()
            // The network callback resends the activation report and also flushes queued error
            // reports.
            AdvertTrackReportError.getInstance().flush()
        }
    }

    /**
     * The JSONException can come from toJSONObject in the final send step.
     */
    @Throws(JSONException::class)
    fun trackActivation(oaid: String? = null, distinctId: String, scDistinctId: String) {
        AdvertTrackReportError.getInstance().trackDiagnostic("advert_AdvertAnalyticsAPI_trackActivation_start")
        
        // The flag defaults to false, so nothing is sent until setNeedsAttributionReport(context,
        // true) has been called.
        val needs = needsAttributionReport(context)
        val activated = storage.isActivated
        
        // Report only when not activated yet and an attribution report is needed
        if (activated || !needs) {
            Log.i(TAG, "trackActivation skip: is_activated=$activated, needs_attribution_report=$needs")
            return
        }
        
        // Saved data is reused as it is, so timeTs and nonce stay those of the first attempt. For
        // example, a call an hour later still sends the first timestamp.
        var activationData = storage.getActivationData()
        if (activationData != null) {
            AnalyticsLog.i(TAG, "Using saved activation data for reporting consistency.")
        } else {
            AnalyticsLog.i(TAG, "No saved data. Saving current data as persistent activation report.")
            // The sizes array is read as width at index 0 and height at index 1.
            val sizes = DeviceUtils.getDeviceSize(context)
            val device = AdvertDevice(
                manufacturer = DeviceUtils.getManufacturer(),
                model = DeviceUtils.getModel(),
                os = DeviceUtils.getOS(),
                osVersion = DeviceUtils.getOSVersion(),
                networkType = NetworkUtils.networkType(context),
                timezone = DeviceUtils.getTimeZone(),
                language = DeviceUtils.getLanguage(context),
                height = sizes[1],
                width = sizes[0],
                ua = DeviceUtils.getUserAgent(context)
            )
            val app = AdvertApp(
                version = AppInfoUtils.getAppVersionName(context).replace(Regex("[^0-9.]"), ""),
                platformSub = DeviceUtils.getDeviceType(context).name.lowercase()
            )
            
            activationData = AdvertActivationData(
                packageName = config.packageName,
                fusionSdkList = config.fusionSdkList,
                distinctId = distinctId,
                scDistinctId = scDistinctId,
                device = device,
                timeTs = System.currentTimeMillis(),
                nonce = DeviceUtils.generateRandomString(),
                oaid = oaid,
                androidId = DeviceUtils.getAndroidId(context),
                app = app
            )
            // The data is saved before sending, so retrySendActivationReport can resend the same
            // body if this send fails.
            storage.saveActivationData(activationData)
        }
        
        // If a send chain is already running, this call returns without sending.
        messages.sendActivationReport(activationData.toJSONObject().toString())
    }

    companion object {
        private const val TAG = "AdvertAnalytics.API"
        private const val PREFS_NAME = "advert_analytics_prefs"
        private const val KEY_NEEDS_ATTRIBUTION_REPORT = "needs_attribution_report"

        private var INSTANCE: AdvertAnalyticsAPI? = null

        fun getInstance(): AdvertAnalyticsAPI {
            return INSTANCE ?: throw IllegalStateException("AdvertAnalyticsAPI must be initialized first.")
        }

        fun needsAttributionReport(context: Context): Boolean {
            // This prefs file has the same name as the one AdvertAnalyticsStorage uses, so this
            // flag sits in one file with is_activated under a different key.
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(KEY_NEEDS_ATTRIBUTION_REPORT, false)
        }

        @SuppressLint("UseKtx")
        fun setNeedsAttributionReport(context: Context, needs: Boolean) {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            prefs.edit().putBoolean(KEY_NEEDS_ATTRIBUTION_REPORT, needs).apply()
        }

        fun startWithConfigOptions(context: Context, config: AdvertConfig) {
            AnalyticsLog.i(TAG, "Initializing AdvertAnalyticsSDK...")
            // Double-checked creation. Once an instance exists, later calls, even with a different
            // config, do nothing.
            if (INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) {
                        // Only the application context is kept, not the caller's context.
                        val api = AdvertAnalyticsAPI(context.applicationContext, config)
                        AdvertTrackReportError.getInstance().setup(
                            context.applicationContext,
                            config.reportLogServerURL,
                            config.distinctId,
                            config.signKey,
                            config.signValue,
                            config.aesKey,
                            config.aesOffset,
                            config.reportLogInstantFlushDuration,
                            config.reportLogInstantFlushCount
                        )
                        // INSTANCE is published only after the error tracker is set up, so
                        // getInstance keeps throwing until both steps are done.
                        INSTANCE = api
                    }
                }
            }
        }
    }
}
