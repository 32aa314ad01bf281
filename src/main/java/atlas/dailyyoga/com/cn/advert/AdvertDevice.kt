/*
 * Describes the device by maker, model, OS, network, timezone, language, height, width and user
 * agent, and maps it to and from a JSONObject. Each field is written under the same
 * underscore-prefixed key it is read from.
 */
package atlas.dailyyoga.com.cn.advert

import org.json.JSONObject

data class AdvertDevice(
    val manufacturer: String,
    val model: String,
    val os: String,
    val osVersion: String,
    val networkType: String,
    val timezone: String,
    val language: String,
    val height: Int,
    val width: Int,
    val ua: String) {
    /**
     * JSONObject --> Model
     */
    companion object {
        /**
         * Absent string keys become empty strings rather than null, so building the non-null
         * fields does not fail on partial JSON.
         */
        fun fromJSONObject(json: JSONObject): AdvertDevice {
            val manufacturer = json.optString("_manufacturer")
            val model = json.optString("_model")
            val os = json.optString("_os")
            val osVersion = json.optString("_os_version")
            val networkType = json.optString("_network_type")
            val timezone = json.optString("_timezone")
            val language = json.optString("_language")
            // optInt yields 0 when _height or _width is absent or not numeric.
            val height = json.optInt("_height")
            val width = json.optInt("_width")
            val ua = json.optString("_ua")
            return AdvertDevice(manufacturer, model, os, osVersion, networkType, timezone, language, height, width, ua)
        }
    }

    /**
     * Model --> JSONObject
     */
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        json.put("_manufacturer", manufacturer)
        json.put("_model", model)
        json.put("_os", os)
        json.put("_os_version", osVersion)
        json.put("_network_type", networkType)
        json.put("_timezone", timezone)
        json.put("_language", language)
        json.put("_height", height)
        json.put("_width", width)
        json.put("_ua", ua)
        return json
    }
}
