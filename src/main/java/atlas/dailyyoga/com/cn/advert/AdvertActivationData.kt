/*
 * Holds an activation report payload and converts it to and from a JSONObject using snake_case and
 * underscore-prefixed keys. Null oaid and androidId are written as empty strings, and
 * fromJSONObject turns empty strings back into null. Nested device and app data are converted by
 * AdvertDevice and AdvertApp.
 */
package atlas.dailyyoga.com.cn.advert

import org.json.JSONObject

/**
 * 激活上报 data
 */
data class AdvertActivationData(
    /** 平台 */
    val platform: String = "android",

    /** 客户端包名 */
    val packageName: String,

    /** 融合sdk列表 */
    val fusionSdkList: List<String> = emptyList(),

    /** API版本，默认为0.2 */
    val apiVersion: String = "0.2",

    /** distinct_id */
    val distinctId: String,

    /** 上报原始id */
    val scDistinctId: String = "",

    /** 设备信息 */
    val device: AdvertDevice,

    /** 上报时的时间戳 */
    val timeTs: Long,

    /** 随机数 */
    val nonce: String,

    /** oaid */
    val oaid: String? = null,

    /** android_id */
    val androidId: String? = null,

    /** 应用信息 */
    val app: AdvertApp? = null
) {

    fun toJSONObject(): JSONObject {
        return JSONObject().apply {
            put("platform", platform)
            put("package_name", packageName)
            // wrap turns the list into a JSONArray, which fromJSONObject reads back element by
            // element.
            put("fusion_sdk_list", JSONObject.wrap(fusionSdkList))
            put("api_version", apiVersion)
            put("distinct_id", distinctId)
            put("sc_distinct_id", scDistinctId)
            put("_device", device.toJSONObject())
            put("_time_ts", timeTs)
            put("_nonce", nonce)
            put("oaid", oaid ?: "")
            put("android_id", androidId ?: "")
            // When app is null, org.json's put with a null value leaves "_app" out, and parsing
            // then yields app = null.
            put("_app", app?.toJSONObject())
        }
    }

    companion object {
        fun fromJSONObject(json: JSONObject): AdvertActivationData {
            // Missing keys give "" for strings, 0 for _time_ts and an empty fusion list, while
            // platform and api_version fall back to "android" and "0.2". A missing "_device" is
            // parsed from an empty JSONObject, so device is never null.
            return AdvertActivationData(
                platform = json.optString("platform", "android"),
                packageName = json.optString("package_name"),
                fusionSdkList = json.optJSONArray("fusion_sdk_list")?.let { array ->
                    List(array.length()) { array.optString(it) }
                } ?: emptyList<String>(),
                apiVersion = json.optString("api_version", "0.2"),
                distinctId = json.optString("distinct_id"),
                scDistinctId = json.optString("sc_distinct_id"),
                device = AdvertDevice.fromJSONObject(json.optJSONObject("_device") ?: JSONObject()),
                timeTs = json.optLong("_time_ts"),
                nonce = json.optString("_nonce"),
                oaid = json.optString("oaid").takeIf { it.isNotEmpty() },
                androidId = json.optString("android_id").takeIf { it.isNotEmpty() },
                app = json.optJSONObject("_app")?.let { AdvertApp.fromJSONObject(it) }
            )
        }
    }
}
