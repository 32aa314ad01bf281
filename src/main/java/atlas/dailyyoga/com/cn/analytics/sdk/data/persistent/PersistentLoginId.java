/*
 * Keeps the login id under the key login_id as plain text; committing null removes it.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.data.persistent;

/**
 * 登录 id，未登录时为 null
 */
public class PersistentLoginId extends PersistentIdentity<String> {
    PersistentLoginId() {
        super("login_id");
    }

    @Override
    protected String load(String stored) {
        return stored;
    }
}
