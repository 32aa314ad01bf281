package atlas.dailyyoga.com.cn.analytics.sdk.data.persistent;

import atlas.dailyyoga.com.cn.analytics.sdk.plugin.encrypt.SAStoreManager;

/**
 * 持久化的一个值，以文本存入 SAStoreManager 的存储。
 */
public abstract class PersistentIdentity<T> {
    private final String mKey;

    protected PersistentIdentity(String key) {
        mKey = key;
    }

    /** Turns the stored text, null when nothing is stored, into the value. */
    protected abstract T load(String stored);

    public synchronized T get() {
        return load(SAStoreManager.getInstance().getString(mKey, null));
    }

    /** A null value removes the stored one. */
    public synchronized void commit(T value) {
        SAStoreManager.getInstance().setString(mKey, value == null ? null : String.valueOf(value));
    }
}
