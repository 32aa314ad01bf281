/*
 * Holds parsed remote configuration and chooses which key to use: getSecreteKey returns the first
 * key whose platform equals android ignoring case, and isAvailableSecreteKey further requires that
 * key's secret to be non-empty.
 */
package atlas.dailyyoga.com.cn.remote

import android.text.TextUtils
import java.util.Locale

/**
 * 远程配置领域模型，记录密钥列表及平台信息。
 */
data class RemoteConfig(
    var keys: MutableList<SecreteKey> = ArrayList(),
    var count: Int = 0,
    var platform: String = ""
) {

    /**
     * 返回平台为 Android（忽略大小写）的密钥。
     */
    fun getSecreteKey(): SecreteKey? {
        if (keys.isEmpty()) return null
        for (key in keys) {
            // Lowercasing both sides with Locale.ROOT keeps the match independent of the device
            // locale.
            if (TextUtils.equals(
                    key.platform.lowercase(Locale.ROOT),
                    "Android".lowercase(Locale.ROOT)
                )
            ) {
                return key
            }
        }
        return null
    }

    /**
     * 当密钥存在且包含有效密钥内容时返回 true。
     */
    fun isAvailableSecreteKey(): Boolean {
        val secretKey = getSecreteKey()
        return secretKey != null && !TextUtils.isEmpty(secretKey.accessSecret)
    }

    override fun toString(): String {
        return "RemoteConfig(platform='$platform', count=$count, keys=$keys)"
    }
}
