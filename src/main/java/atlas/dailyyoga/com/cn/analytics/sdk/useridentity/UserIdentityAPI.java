/*
 * Implements IUserIdentityAPI on two persistent entries obtained from the PersistentLoader
 * singleton. Nothing is held here, so each getter calls the store's get when it is invoked.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.useridentity;

import atlas.dailyyoga.com.cn.analytics.sdk.core.ContextManager;
import atlas.dailyyoga.com.cn.analytics.sdk.data.persistent.PersistentDistinctId;
import atlas.dailyyoga.com.cn.analytics.sdk.data.persistent.PersistentLoader;
import atlas.dailyyoga.com.cn.analytics.sdk.data.persistent.PersistentLoginId;

public final class UserIdentityAPI implements IUserIdentityAPI {

    private static final String TAG = "DataAnalyticsSDK.UserIdentityAPI";

    private final PersistentDistinctId mDistinctId;
    private final PersistentLoginId mLoginId;

    public UserIdentityAPI(ContextManager contextManager) {
        mDistinctId = PersistentLoader.getInstance().getDistinctIdPst();
        mLoginId = PersistentLoader.getInstance().getLoginIdPst();
    }

    @Override
    public String getDistinctId() {
        return mDistinctId.get();
    }

    @Override
    public String getLoginId() {
        return mLoginId.get();
    }

    @Override
    public void updateLoginId(String loginId) {
        // Only the login ID can be changed through this class; the distinct ID is read-only here.
        mLoginId.commit(loginId);
    }
}
