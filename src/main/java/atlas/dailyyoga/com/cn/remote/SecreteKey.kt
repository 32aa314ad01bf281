/*
 * Mutable data holder for an access key id, its secret, a platform and a description.
 */
package atlas.dailyyoga.com.cn.remote

data class SecreteKey(
    var accessKeyId: String,
    var accessSecret: String,
    var platform: String,
    var description: String
) {
    override fun toString(): String {
        return "SecreteKey(accessKeyId='$accessKeyId', accessSecret='$accessSecret', platform='$platform', description='$description')"
    }
}
