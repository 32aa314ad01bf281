package component.droidassist

import android.content.ContentResolver
import android.provider.Settings

/**
 * Stands in for a privacy-sensitive system call; the signature names the call site it replaces.
 */
object PrivacyApiTransform {

    @JvmStatic
    fun getString(signature: String?, resolver: ContentResolver, name: String): String? {
        return Settings.Secure.getString(resolver, name)
    }
}
