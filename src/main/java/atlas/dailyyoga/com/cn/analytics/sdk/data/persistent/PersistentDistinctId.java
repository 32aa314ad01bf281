/*
 * Keeps the device's distinct id under the key distinct_id. When the stored id is missing or
 * empty, get makes a random UUID and stores it, so every later call returns that same id.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.data.persistent;

import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备的 distinct_id：首次读取时生成并保存，之后保持不变。
 */
public class PersistentDistinctId extends PersistentIdentity<String> {
    PersistentDistinctId() {
        super("distinct_id");
    }

    @Override
    protected String load(String stored) {
        return stored;
    }

    @Override
    public synchronized String get() {
        String distinctId = super.get();
        if (TextUtils.isEmpty(distinctId)) {
            distinctId = UUID.randomUUID().toString();
            commit(distinctId);
        }
        return distinctId;
    }
}
