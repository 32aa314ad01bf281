/*
 * computeHMAC keys HmacSHA256 with the UTF-8 bytes of secret; each of the 32 MAC bytes becomes two
 * hex digits, giving a 64-character string.
 */
package atlas.dailyyoga.com.cn.util

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 请求签名：HMAC-SHA256，结果为小写十六进制字符串。
 */
object EncryptionUtils {
    private const val HMAC_SHA256 = "HmacSHA256"

    fun computeHMAC(data: ByteArray, secret: String): String {
        val mac = Mac.getInstance(HMAC_SHA256)
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), HMAC_SHA256))
        return mac.doFinal(data).joinToString("") { "%02x".format(it) }
    }
}
