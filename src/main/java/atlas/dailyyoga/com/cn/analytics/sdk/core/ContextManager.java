/*
 * Holds the analytics SDK's shared services and configuration and forwards tracked events to the
 * track processor. The two-argument constructor builds everything in a fixed order. It registers
 * itself with CoreHelper, keeps the application context, and then sets up the database adapter,
 * message queue, track processor, property plugins, store plugins and remote config. Last, it
 * installs modules that get this instance and read services back through the getters. The
 * no-argument constructor sets nothing, so only the lazily built user identity API is non-null
 * there.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.core;

import android.content.Context;

import atlas.dailyyoga.com.cn.AnalyticsLog;
import atlas.dailyyoga.com.cn.ReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.AnalyticsMessages;
import atlas.dailyyoga.com.cn.analytics.sdk.AtlasDataAPI;
import atlas.dailyyoga.com.cn.analytics.sdk.TrackReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.core.event.EventProcessor;
import atlas.dailyyoga.com.cn.analytics.sdk.core.event.InputData;
import atlas.dailyyoga.com.cn.analytics.sdk.core.event.TrackEventProcessor;
import atlas.dailyyoga.com.cn.analytics.sdk.core.mediator.ModuleManager;
import atlas.dailyyoga.com.cn.analytics.sdk.data.adapter.DbAdapter;
import atlas.dailyyoga.com.cn.analytics.sdk.internal.beans.InternalConfigOptions;
import atlas.dailyyoga.com.cn.analytics.sdk.plugin.encrypt.SAStoreManager;
import atlas.dailyyoga.com.cn.analytics.sdk.plugin.property.PropertyPluginManager;
import atlas.dailyyoga.com.cn.analytics.sdk.remote.AtlasDataRemoteManager;
import atlas.dailyyoga.com.cn.analytics.sdk.useridentity.UserIdentityAPI;

public class ContextManager {
    private AnalyticsMessages mMessages;
    private Context mContext;
    private PropertyPluginManager mPluginManager;
    private AtlasDataRemoteManager mRemoteManager;
    private EventProcessor mTrackEventProcessor;
    private AtlasDataAPI mAtlasDataAPI;
    private InternalConfigOptions mInternalConfigs;
    private UserIdentityAPI mUserIdentityAPI;

    public ContextManager() {
    }

    public AnalyticsMessages getAnalyticsMessages() {
        return mMessages;
    }

    public AtlasDataAPI getAtlasDataAPI() {
        return mAtlasDataAPI;
    }

    public Context getContext() {
        return mContext;
    }

    public InternalConfigOptions getInternalConfigs() {
        return mInternalConfigs;
    }

    /**
     * Needs the internal configs set by the two-argument constructor. On an instance made with the
     * no-argument constructor this throws a NullPointerException.
     */
    public String getLaunchWay() {
        return getInternalConfigs().saConfigOptions.getLaunchWay();
    }

    public PropertyPluginManager getPluginManager() {
        return mPluginManager;
    }

    public AtlasDataRemoteManager getRemoteManager() {
        return mRemoteManager;
    }

    /**
     * Synchronized so that concurrent first callers share one lazily created UserIdentityAPI
     * instead of each building its own.
     */
    public synchronized UserIdentityAPI getUserIdentityAPI() {
        if (mUserIdentityAPI == null) {
            mUserIdentityAPI = new UserIdentityAPI(this);
        }
        return mUserIdentityAPI;
    }

    public void trackEvent(InputData inputData) {
        // Any exception is logged and reported instead of thrown to the caller. This includes a
        // NullPointerException when construction failed before the processor was created.
        try {
            mTrackEventProcessor.trackEvent(inputData);
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
            TrackReportError.getInstance().trackReportError(ReportError.INTERNAL_ERROR,"trackEvent failed: " + e.getMessage());
        }
    }

    public ContextManager(AtlasDataAPI atlasDataAPI, InternalConfigOptions internalConfigs) {
        try {
            // Registers before any field is set, so CoreHelper keeps this instance even if a later
            // step throws and leaves fields null.
            CoreHelper.getInstance().setContextManager(this);
            mAtlasDataAPI = atlasDataAPI;
            mInternalConfigs = internalConfigs;
            // Keeps the application context rather than the one passed in, so a short-lived
            // context such as an Activity is not held for the SDK's lifetime.
            mContext = internalConfigs.context.getApplicationContext();
            DbAdapter.getInstance(this);
            mMessages = AnalyticsMessages.getInstance(mContext, atlasDataAPI, this);
            mTrackEventProcessor = new TrackEventProcessor(this);
            mPluginManager = new PropertyPluginManager(this);
            SAStoreManager.getInstance().registerPlugins(mContext);
            mRemoteManager = new AtlasDataRemoteManager(internalConfigs.saConfigOptions.getConfigUrl(), internalConfigs.saConfigOptions.getConfigJson());
            // Applies the cached config first so its settings take effect at once, then asks the
            // server for a fresh one.
            mRemoteManager.applyConfigFromCache();
            mRemoteManager.pullSDKConfigFromServer();
            ModuleManager.getInstance().installService(this);
            // Writes the application context back into the shared options, so later readers of
            // internalConfigs.context get it too.
            mInternalConfigs.context = mContext;
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
            TrackReportError.getInstance().trackReportError(ReportError.INTERNAL_ERROR, "ContextManager init failed: "+e.getMessage());
        }
    }
}
