/*
 * Pulls a remote configuration over HTTP on a dispatcher thread and keeps the last accepted one.
 * pullConfigFromServer sets isRequesting and posts executePullConfig, which requests, parses with
 * parseRemoteConfig and, once an Android key with a non-empty secret is found, stores the config
 * and calls saveConfigResponse. Failed or rejected responses go to the subclass's reportError and
 * are retried; isRequesting is cleared when the chain ends.
 */
package atlas.dailyyoga.com.cn.remote

import android.net.Uri
import android.text.TextUtils
import atlas.dailyyoga.com.cn.AnalyticsLog
import atlas.dailyyoga.com.cn.ReportError
import atlas.dailyyoga.com.cn.network.HttpMethod
import atlas.dailyyoga.com.cn.network.RealResponse
import atlas.dailyyoga.com.cn.network.RequestHelper
import atlas.dailyyoga.com.cn.util.Dispatcher
import org.json.JSONArray
import org.json.JSONObject

/**
 * 各远程配置管理器的基类：统一请求节奏、重试次数与错误回调。
 */
abstract class IRemoteManager(
    private val TAG: String,
    private val dispatcher: Dispatcher = Dispatcher.getAtlasRemoteInstance()
) {
    /**
     * Stays true for the whole retry chain, not just one request, so pullConfigFromServer ignores
     * calls until the chain ends.
     */
    @Volatile
    private var isRequesting = false
    /**
     * executePullConfig assigns it only after the config passes isAvailableSecreteKey; while it is
     * null, getSecreteKey returns null.
     */
    @Volatile
    var remoteConfig: RemoteConfig? = null

    abstract fun saveConfigResponse(response: String)

    abstract fun applyConfigFromCache()

    abstract fun reportError(error: ReportError, message: String?)

    /**
     * 对外暴露安全密钥。
     */
    fun getSecreteKey(): SecreteKey? = remoteConfig?.getSecreteKey()

    /**
     * 追加 platform 查询参数。
     */
    private fun buildRemoteUrl(configUrl: String): String {
        return Uri.parse(configUrl)
            .buildUpon()
            .appendQueryParameter("platform", "android")
            .build().toString()
    }

    /**
     * 拉取远程配置：发起网络请求、解析结果，失败时 2 秒后重试，最多 10 次。
     */
    private fun executePullConfig(
        configUrl: String,
        xGuideKey: String,
        attempt: Int,
    ) {
        try {
            AnalyticsLog.i(TAG, "开始第 $attempt 次请求远程配置, isRequesting = $isRequesting")
            val realResponse = requestRemoteConfig(configUrl, xGuideKey)
            if (realResponse.isOK) {
                val response = realResponse.data!!
                // Invalid JSON is reported inside parseRemoteConfig with the parse-failure code
                // and comes back as null.
                val config = parseRemoteConfig(response, ReportError.CONFIG_PARSE_FAILED)
                // A body that parses but lacks an Android key with a non-empty secret is reported
                // and retried like a network failure.
                if (config != null && config.isAvailableSecreteKey()) {
                    remoteConfig = config
                    saveConfigResponse(response)
                    isRequesting = false
                    AnalyticsLog.i(TAG, "Remote request was successful, response data is $realResponse")
                    return
                }
                reportError(ReportError.SECRETE_KEY_UN_AVAILABLE, realResponse.result)
            } else {
                reportError(
                    ReportError.REQUEST_SECRETE_KEY_FAILURE,
                    realResponse.exception?.message.toString()
                )
                AnalyticsLog.i(
                    TAG,
                    "Remote request failed, response is $realResponse, errorMessage is ${realResponse.exception?.message}"
                )
            }

            // attempt starts at 1, so attempts 1 to 9 schedule another and attempt 10 is the last:
            // at most 10 requests, 2000 ms apart.
            if (attempt < 10) {
                AnalyticsLog.i(TAG, "请求失败，2秒后进行第 ${attempt + 1} 次重试")
                // Posting the retry instead of blocking keeps isRequesting true in between, so new
                // pulls are ignored while one waits.
                dispatcher.postDelayed(
                    { executePullConfig(configUrl, xGuideKey, attempt + 1) },
                    2000
                )
            } else {
                isRequesting = false
                AnalyticsLog.i(TAG, "达到最大重试次数，请求结束，isRequesting = $isRequesting")
            }
        } catch (e: Exception) {
            AnalyticsLog.printStackTrace(e)
            reportError(ReportError.INTERNAL_ERROR, "IRemoteManager.executePullConfig: ${e.message}")
            // An unexpected exception ends the chain with no retry but clears the flag so a later
            // pull can start.
            isRequesting = false
        }
    }

    /**
     * 解析远程配置响应，构建 RemoteConfig 对象。
     */
    fun parseRemoteConfig(configJson: String, error: ReportError? = null): RemoteConfig? {
        try {
            if (!TextUtils.isEmpty(configJson)) {
                val jsonObject = JSONObject(configJson)
                val config = RemoteConfig()
                config.platform = jsonObject.optString("platform")
                config.count = jsonObject.optInt("count")
                val secretKeyList: MutableList<SecreteKey> = ArrayList()
                // Reading keys as a string and parsing it again accepts either a JSON array or a
                // string that holds one.
                val secreteKeyArray = jsonObject.optString("keys")
                if (!TextUtils.isEmpty(secreteKeyArray)) {
                    val jsonArray = JSONArray(secreteKeyArray)
                    val size = jsonArray.length()
                    for (i in 0 until size) {
                        val itemObject = jsonArray.optJSONObject(i)
                        val accessKeyId = itemObject.optString("access_key_id")
                        val accessSecret = itemObject.optString("access_secret")
                        val platform = itemObject.optString("platform")
                        val description = itemObject.optString("description")
                        val secreteKey = SecreteKey(accessKeyId, accessSecret, platform, description)
                        secretKeyList.add(secreteKey)
                    }
                }
                // Missing or empty keys still give a config, but with an empty list that
                // isAvailableSecreteKey rejects.
                config.keys = secretKeyList
                return config
            }
        } catch (e: Exception) {
            AnalyticsLog.printStackTrace(e)
            if (error != null) {
                reportError(error, e.message)
            }
        }
        return null
    }

    /**
     * 发送远程配置请求，附带 X-GUIDE-KEY 头。
     */
    private fun requestRemoteConfig(configUrl: String, xGuideKey: String): RealResponse {
        try {
            val url = buildRemoteUrl(configUrl)
            if (TextUtils.isEmpty(url)) {
                return RealResponse().apply {
                    exception = Exception("configUrl is empty")
                }
            }
            val headerMap = mutableMapOf<String, String>()
            headerMap["X-GUIDE-KEY"] = xGuideKey
            return RequestHelper.Builder(HttpMethod.GET, url)
                .header(headerMap)
                .executeSync()
        } catch (e: Exception) {
            AnalyticsLog.printStackTrace(e)
            return RealResponse().apply {
                exception = e
            }
        }
    }

    fun pullConfigFromServer(remoteConfigUrl: String, xGuideKey: String) {
        // A pull already running, including pending retries, turns this call into a no-op and
        // drops its arguments.
        if (isRequesting) {
            return
        }
        isRequesting = true
        dispatcher.post { executePullConfig(remoteConfigUrl, xGuideKey, 1) }
    }
}
