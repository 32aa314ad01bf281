/*
 * Supplies the remote-config hooks of IRemoteManager. Server responses are committed to a
 * persistent store. applyConfigFromCache reads that store back, falls back to the JSON given at
 * construction, and hands the result to the base class. pullSDKConfigFromServer starts a fetch
 * from the URL given at construction, and reported errors are passed on to TrackReportError.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.remote;

import atlas.dailyyoga.com.cn.AnalyticsLog;
import atlas.dailyyoga.com.cn.ReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.TrackReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.data.persistent.PersistentLoader;
import atlas.dailyyoga.com.cn.analytics.sdk.data.persistent.PersistentRemoteConfig;
import atlas.dailyyoga.com.cn.remote.IRemoteManager;
import atlas.dailyyoga.com.cn.remote.RemoteConfig;
import atlas.dailyyoga.com.cn.util.Dispatcher;

import org.jetbrains.annotations.NotNull;

public class AtlasDataRemoteManager extends IRemoteManager {

    private static final String TAG = "DataAnalyticsSDK.AtlasDataRemoteManager";

    private final PersistentRemoteConfig mRemoteConfigPst;

    private final String mConfigUrl;

    private final String mConfigJson;

    public AtlasDataRemoteManager(String configUrl, String configJson) {
        super(TAG, Dispatcher.getAtlasRemoteInstance());
        mConfigUrl = configUrl;
        mConfigJson = configJson;
        // The persistent store is looked up once, so saved responses and later cache reads use the
        // same entry.
        mRemoteConfigPst = PersistentLoader.getInstance().getRemoteConfigPst();
    }

    @Override
    public void saveConfigResponse(@NotNull String responseJson) {
        mRemoteConfigPst.commit(responseJson);
    }

    @Override
    public void applyConfigFromCache() {
        RemoteConfig tempRemoteConfig = null;
        String remoteConfig = mRemoteConfigPst.get();
        AnalyticsLog.d(TAG, "applyConfigFromCache()--remoteConfig: " + remoteConfig);
        if (remoteConfig != null) {
            tempRemoteConfig = parseRemoteConfig(remoteConfig, null);
        }

        // fall back to the bundled config when the cached one is missing or has no usable key
        if (tempRemoteConfig == null || !tempRemoteConfig.isAvailableSecreteKey()) {
            tempRemoteConfig = parseRemoteConfig(mConfigJson, null);
        }

        // If neither the cached nor the bundled JSON yields a config, the config already applied
        // is left as it is rather than cleared.
        if (tempRemoteConfig != null) {
            AnalyticsLog.i(TAG, "applyConfigFromCache()--tempConfig:%s", tempRemoteConfig.toString());
            super.setRemoteConfig(tempRemoteConfig);
        }
    }

    public void clearRemoteConfig() {
        // Passing null clears only the applied config; the persisted response stays, so a later
        // applyConfigFromCache can bring it back.
        super.setRemoteConfig(null);
    }

    public void pullSDKConfigFromServer() {
        pullConfigFromServer(mConfigUrl, "YOUR_REMOTE_CONFIG_SECRET");
    }

    @Override
    public void reportError(@NotNull ReportError code, String responseBody) {
        TrackReportError.getInstance().trackReportError(code, responseBody);
    }
}
