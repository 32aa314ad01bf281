/*
 * Holds the shared state behind the SDK's public API: the app's options, an internal config built
 * from the context and those options, the process-wide track task queue, and a ContextManager
 * created over this instance. The constructor fills the internal config and registers the
 * lifecycle monitor on the application before it builds the ContextManager. applySAConfigOptions
 * pushes the options into logging, the server url and the error reporter. getSuperProperties gives
 * a fresh merge of static and dynamic properties, which EventProcessor uses as the base of each
 * event's properties.
 */
package atlas.dailyyoga.com.cn.analytics.sdk;

import android.app.Application;
import android.content.Context;

import atlas.dailyyoga.com.cn.AnalyticsLog;
import atlas.dailyyoga.com.cn.ReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.core.ContextManager;
import atlas.dailyyoga.com.cn.analytics.sdk.core.TrackTaskManager;
import atlas.dailyyoga.com.cn.analytics.sdk.internal.beans.InternalConfigOptions;
import atlas.dailyyoga.com.cn.analytics.sdk.monitor.AtlasDataActivityLifecycleCallbacks;
import atlas.dailyyoga.com.cn.analytics.sdk.util.JSONUtils;

import org.json.JSONObject;

/**
 * AtlasDataAPI 的基础：持有配置、ContextManager 与埋点任务队列。
 */
public abstract class AtlasDataAPIBase implements IAtlasDataAPI {
    protected static AtlasDataAPI sInstance;

    protected final SAConfigOptions mSAConfigOptions;
    protected final InternalConfigOptions mInternalConfigs;
    protected final TrackTaskManager mTrackTaskManager;
    protected final Object mLoginIdLock = new Object();
    protected final ContextManager mContextManager;
    protected AtlasDataDynamicSuperProperties mDynamicSuperPropertiesCallBack;
    protected String mServerUrl;

    public AtlasDataAPIBase(Context context, SAConfigOptions configOptions) {
        mSAConfigOptions = configOptions;
        mTrackTaskManager = TrackTaskManager.getInstance();
        mInternalConfigs = new InternalConfigOptions();
        mInternalConfigs.context = context;
        mInternalConfigs.saConfigOptions = configOptions;
        // register does nothing when this same application is already registered, so building a
        // second instance does not add a second monitor that would relay every callback twice.
        AtlasDataActivityLifecycleCallbacks.register((Application) context.getApplicationContext());
        // mInternalConfigs is filled just above because the ContextManager receives it here.
        mContextManager = new ContextManager((AtlasDataAPI) this, mInternalConfigs);
    }

    /**
     * Applies the log switch, the event url and the error reporter's options.
     */
    protected void applySAConfigOptions() {
        AnalyticsLog.setEnableLog(mSAConfigOptions.mLogEnabled);
        setServerUrl(mSAConfigOptions.getEventUrl());
        // getDistinctId is read at this moment, so the reporter is set up with the id that is
        // current at setup time.
        TrackReportError.getInstance().setup(
                mContextManager.getContext(),
                mSAConfigOptions.getReportLogServerURL(),
                getDistinctId(),
                mSAConfigOptions.getSignKey(),
                mSAConfigOptions.getSignValue(),
                mSAConfigOptions.getAesKey(),
                mSAConfigOptions.getAesOffset(),
                mSAConfigOptions.getReportLogInstantFlushDuration(),
                mSAConfigOptions.getReportLogInstantFlushCount()
        );
    }

    public ContextManager getContextManager() {
        return mContextManager;
    }

    /**
     * The static super properties from the options, then the registered dynamic ones, as a new
     * object.
     */
    public JSONObject getSuperProperties() {
        JSONObject properties = new JSONObject();
        try {
            // Static properties go in first so that a dynamic property on the same key replaces
            // them; a null map or a null callback result adds nothing, since mergeJSONObject skips
            // a null source.
            JSONUtils.mergeJSONObject(mSAConfigOptions.mDynamicProperties, properties);
            if (mDynamicSuperPropertiesCallBack != null) {
                JSONUtils.mergeJSONObject(mDynamicSuperPropertiesCallBack.getDynamicSuperProperties(), properties);
            }
        } catch (Exception e) {
            // A failure keeps the keys merged before it and reports the error, so the event is
            // still built with whatever super properties were gathered.
            AnalyticsLog.printStackTrace(e);
            TrackReportError.getInstance().trackReportError(ReportError.DATA_PREP_FAILED,
                    "AtlasDataAPIBase.getSuperProperties: " + e.getMessage());
        }
        return properties;
    }
}
