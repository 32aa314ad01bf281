/*
 * Immutable settings for the advert component: server and report-log URLs, SDK list, bundled
 * config JSON, signing and AES values, and report-log flush limits that default to
 * BaseTrackReportError constants.
 */
package atlas.dailyyoga.com.cn.advert

import atlas.dailyyoga.com.cn.BaseTrackReportError

data class AdvertConfig(
        val serverUrl: String,
        val fusionSdkList: List<String>,
        val packageName: String,
        val configJson: String,
        val reportLogServerURL: String = "",
        val signKey: String = "",
        val signValue: String = "",
        val aesKey: String = "",
        val aesOffset: String = "",
        val distinctId: String = "",
        val reportLogInstantFlushDuration: Long = BaseTrackReportError.DEFAULT_STARTUP_WINDOW_SEC,
        val reportLogInstantFlushCount: Int = BaseTrackReportError.DEFAULT_BATCH_SIZE)
