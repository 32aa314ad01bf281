package atlas.dailyyoga.com.cn.advert

/**
 * Only the first four fields are required; the rest default to empty strings or fixed flush
 * thresholds.
 */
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
        val reportLogInstantFlushDuration: Long = 120L,
        val reportLogInstantFlushCount: Int = 5)
