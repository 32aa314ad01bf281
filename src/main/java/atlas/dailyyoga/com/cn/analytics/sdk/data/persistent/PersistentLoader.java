/*
 * Holds one instance of each persisted value the SDK keeps, each bound to its own storage key, and
 * hands them out through getters, so every caller shares the same objects and their locks. All of
 * them read and write through SAStoreManager, so the store must be set up before any get or
 * commit.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.data.persistent;

/**
 * SDK 持久化数据入口
 */
public class PersistentLoader {
    private static final PersistentLoader INSTANCE = new PersistentLoader();

    /** The time of the first app start, in millis as text; null until then. */
    private final PersistentIdentity<String> mFirstStart = new PersistentIdentity<String>("first_start") {
        @Override
        protected String load(String stored) {
            return stored;
        }
    };
    /** True until the install event is queued. */
    private final PersistentIdentity<Boolean> mFirstInstallation = new PersistentIdentity<Boolean>("first_installation") {
        @Override
        protected Boolean load(String stored) {
            // Nothing stored reads as true. Stored text equal to "true", ignoring case, also gives
            // true; any other text gives false.
            return stored == null || Boolean.parseBoolean(stored);
        }
    };
    private final PersistentRemoteConfig mRemoteConfig = new PersistentRemoteConfig();
    private final PersistentDistinctId mDistinctId = new PersistentDistinctId();
    private final PersistentLoginId mLoginId = new PersistentLoginId();

    public static PersistentLoader getInstance() {
        return INSTANCE;
    }

    public PersistentIdentity<String> getFirstStartPst() {
        return mFirstStart;
    }

    public PersistentIdentity<Boolean> getFirstInstallationPst() {
        return mFirstInstallation;
    }

    public PersistentRemoteConfig getRemoteConfigPst() {
        return mRemoteConfig;
    }

    public PersistentDistinctId getDistinctIdPst() {
        return mDistinctId;
    }

    public PersistentLoginId getLoginIdPst() {
        return mLoginId;
    }
}
