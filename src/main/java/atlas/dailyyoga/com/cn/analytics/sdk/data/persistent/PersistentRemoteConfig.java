/*
 * Keeps a text value under the key remote_config, returned exactly as stored, or null when absent.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.data.persistent;

/**
 * 远程配置（密钥）响应缓存
 */
public class PersistentRemoteConfig extends PersistentIdentity<String> {
    PersistentRemoteConfig() {
        super("remote_config");
    }

    @Override
    protected String load(String stored) {
        return stored;
    }
}
