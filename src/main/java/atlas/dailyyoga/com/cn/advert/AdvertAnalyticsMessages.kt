/*
 * Sends the activation report as a POST to serverUrl plus "/activations" on the advert dispatcher
 * and handles each response. An atomic flag lets only one send chain run at a time. Every ending
 * of executeSendReport clears that flag, either at once or after the last retry. Each attempt gets
 * a key from AdvertRemoteManager, signs the plain JSON with HMAC and posts the gzipped body. On
 * success it marks storage as activated and deletes the saved data, which stops
 * retrySendActivationReport from sending again. HTTP status failures are retried once a second up
 * to 30 times. Key errors start a config pull and end the chain.
 */
package atlas.dailyyoga.com.cn.advert

import atlas.dailyyoga.com.cn.AnalyticsLog
import atlas.dailyyoga.com.cn.ReportError
import atlas.dailyyoga.com.cn.WarningReport
import atlas.dailyyoga.com.cn.network.HttpMethod
import atlas.dailyyoga.com.cn.network.RealResponse
import atlas.dailyyoga.com.cn.network.RequestHelper
import atlas.dailyyoga.com.cn.remote.SecreteKey
import atlas.dailyyoga.com.cn.util.DataHelper
import atlas.dailyyoga.com.cn.util.Dispatcher
import atlas.dailyyoga.com.cn.util.EncryptionUtils

import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicBoolean

class AdvertAnalyticsMessages(
    private val remoteManager: AdvertRemoteManager,
    private val storage: AdvertAnalyticsStorage,
    private val config: AdvertConfig
) {
    /**
     * This is true from the moment a send is accepted until its chain ends, including the time
     * spent waiting between delayed retries.
     */
    private val isReporting = AtomicBoolean(false)
    /**
     * These two flags make each diagnostic fire at most once for the life of this object.
     */
    private val diagnosticBeforeFired = AtomicBoolean(false)
    private val diagnosticSuccessFired = AtomicBoolean(false)

    /**
     * Resends only when storage is not activated and saved data parses. Corrupt saved data comes
     * back as null, so nothing is sent.
     */
    fun retrySendActivationReport() {
        if (!storage.isActivated) {
            val savedData = storage.getActivationData()
            if (savedData != null) {
                AnalyticsLog.i(TAG, "Retrying activation report with stored data.")
                sendActivationReport(savedData.toJSONObject().toString())
            }
        }
    }

    fun sendActivationReport(jsonBody: String) {
        // When callers overlap (the notifier, the network monitor and trackActivation), the one
        // that loses returns here. Its body is dropped, not queued.
        if (!isReporting.compareAndSet(false, true)) {
            AnalyticsLog.d(TAG, "Already reporting (isReporting=true). Skipping this call.")
            return
        }

        AnalyticsLog.d(TAG, "Starting new activation report. isReporting set to true.")
        // Run the report on the advert dispatcher
        Dispatcher.getAdvertInstance().post {
            executeSendReport(jsonBody, 0)
        }
    }

    private fun executeSendReport(data: String, retryCount: Int) {
        try {
            // A missing key ends the chain without any retry. A later trigger has to start a new
            // send once the config pull has supplied a key.
            val secreteKey = remoteManager.getSecreteKey()
            if (secreteKey == null) {
                AnalyticsLog.e(TAG, "No key available for reporting. Resetting isReporting and pulling config.")
                isReporting.set(false)
                AdvertTrackReportError.getInstance().trackReportError(ReportError.SECRET_KEY_NULL_ADVERT, null)
                remoteManager.pullConfigFromServer()
                return
            }

            AnalyticsLog.i(TAG, "Activation report body: $data")
            // Only HTTP status errors are retried
            var shouldRetry = false

            if (diagnosticBeforeFired.compareAndSet(false, true)) {
                AdvertTrackReportError.getInstance().trackDiagnostic(
                    "advert_AdvertAnalyticsMessages_sendHttpRequest_before"
                )
            }

            val url = "${config.serverUrl}/activations"
            // If gzipData returns null, this throws. The catch below handles it and ends the
            // chain.
            val gzipData = DataHelper.gzipData(data)!!
            // The signature is computed over the uncompressed JSON, while the body sent is the
            // gzipped form.
            val response = sendHttpRequest(url, secreteKey, data, gzipData)

            if (response.isOK) {
                AnalyticsLog.i(TAG, "Activation report successful: $response")
                if (diagnosticSuccessFired.compareAndSet(false, true)) {
                    AdvertTrackReportError.getInstance().trackDiagnostic(
                        "advert_AdvertAnalyticsMessages_sendHttpRequest_success",
                        data
                    )
                }
                // The activated flag is set before the saved data is cleared.
                // retrySendActivationReport checks the flag first.
                storage.isActivated = true
                storage.clearActivationData()
                isReporting.set(false)
                return
            } else {
                AnalyticsLog.d(TAG, "Activation report failure: $response")
                
                // A key error refreshes the config but leaves shouldRetry false, so this chain
                // ends in the else branch below.
                if (response.isSecretKeyError) {
                    if (response.httpCode >= 400) {
                        AdvertTrackReportWarning.getInstance().onReportWarning(
                            WarningReport(response.httpCode, url, response.toString())
                        )
                    }
                    AdvertTrackReportError.getInstance()
                        .trackReportError(ReportError.SECRET_KEY_INVALID, response.toString())
                    remoteManager.pullConfigFromServer()
                } else {
                    AdvertTrackReportError.getInstance()
                        .trackReportError(ReportError.HTTP_STATUS_ERROR, response.toString())
                    if (response.httpCode >= 400) {
                        AdvertTrackReportWarning.getInstance().onReportWarning(
                            WarningReport(response.httpCode, url, response.toString())
                        )
                    }
                    shouldRetry = true
                }

                AnalyticsLog.d(TAG, "Activation report failed (retry: $retryCount)")
                
                // retryCount starts at 0, so a status failure allows one first attempt plus up to
                // 30 delayed retries. The chain stops after the attempt with retryCount 30 fails.
                if (retryCount < MAX_RETRY_COUNT && shouldRetry) {
                    AnalyticsLog.i(TAG, "Retrying activation report in 1 second... (${retryCount + 1}/$MAX_RETRY_COUNT)")
                    Dispatcher.getAdvertInstance().postDelayed({
                        executeSendReport(data, retryCount + 1)
                    }, RETRY_INTERVAL_MS)
                } else {
                    AnalyticsLog.d(TAG, "Activation report failed after $MAX_RETRY_COUNT retries. isReporting reset to false.")
                    isReporting.set(false)
                    // ADVERT_MAX_RETRY is recorded only for status failures, not for key errors.
                    if (shouldRetry) {
                        AdvertTrackReportError.getInstance().trackReportError(ReportError.ADVERT_MAX_RETRY, "Retry count: $retryCount")
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception during an attempt, including the gzip null above, ends the chain and
            // clears the flag. It is not retried.
            AnalyticsLog.printStackTrace(e)
            AdvertTrackReportError.getInstance().trackReportError(ReportError.HTTP_EXCEPTION, e.message)
            isReporting.set(false)
        }
    }

    private fun sendHttpRequest(url: String, secreteKey: SecreteKey, data: String, gzipData: String): RealResponse {
        try {
            // The HMAC is computed over the UTF-8 bytes of the plain JSON.
            val dataBytes = data.toByteArray(StandardCharsets.UTF_8)
            val signature = EncryptionUtils.computeHMAC(dataBytes, secreteKey.accessSecret)
            
            val headers = mapOf(
                "X-ADTRK-CRYPTO-ALGO" to "HMAC-SHA256",
                "X-ADTRK-KEY-ID" to secreteKey.accessKeyId,
                "X-ADTRK-SIGNATURE" to signature,
                "gzip" to "1"
            )

            // executeSync blocks the dispatcher thread for up to the 30 second connect and read
            // timeouts.
            return RequestHelper.Builder(HttpMethod.POST, url)
                .header(headers)
                .jsonData(gzipData)
                .connectionTimeout(30000)
                .readTimeout(30000)
                .executeSync()
        } catch (e: Exception) {
            AnalyticsLog.printStackTrace(e)
            AdvertTrackReportError.getInstance().trackReportError(ReportError.ENCRYPTION_ERROR, e.message)
            // The exception is returned inside a RealResponse instead of being thrown, so
            // executeSendReport handles it through its normal response branches.
            return RealResponse().apply { this.exception = e }
        }
    }

    companion object {
        private const val TAG = "AdvertAnalytics.Messages"
        private const val RETRY_INTERVAL_MS = 1000L
        private const val MAX_RETRY_COUNT = 30
    }
}
