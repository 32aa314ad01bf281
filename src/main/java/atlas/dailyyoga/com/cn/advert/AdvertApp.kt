/*
 * Holds app version and platform fields and converts them to and from a JSONObject keyed with
 * underscore-prefixed names.
 */
package atlas.dailyyoga.com.cn.advert

import org.json.JSONObject

data class AdvertApp(val version: String, val platform: String = "android", val platformSub: String) {
    /**
     * JSONObject --> Model
     */
    companion object {
        fun fromJSONObject(json: JSONObject): AdvertApp {
            val version = json.optString("_version")
            // Missing _platform reads as "android", matching the constructor default; missing
            // _version or _platform_sub read as empty strings.
            val platform = json.optString("_platform", "android")
            val platformSub = json.optString("_platform_sub")
            return AdvertApp(version, platform, platformSub)
        }
    }

    /**
     * Model --> JSONObject
     */
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("_version", version)
        json.put("_platform", platform)
        json.put("_platform_sub", platformSub)
        return json
    }
}
