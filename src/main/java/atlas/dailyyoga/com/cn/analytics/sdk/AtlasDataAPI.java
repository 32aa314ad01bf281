/*
 * Public entry point: a process-wide singleton that routes tracking calls onto a task queue and
 * records the one-time install event. track copies the caller's properties, then queues a task
 * that builds InputData and hands it to CoreHelper; setServerUrl stores the endpoint that
 * AnalyticsMessages posts to. Login and logout update the identity under mLoginIdLock.
 * trackAppInstall checks a preference flag and a persisted first-install flag, queues an instant
 * install event, clears first-install and asks AnalyticsMessages to flush. startWithConfigOptions
 * must run first, since the sharedInstance getters only return the stored instance.
 */
package atlas.dailyyoga.com.cn.analytics.sdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import atlas.dailyyoga.com.cn.AnalyticsLog;
import atlas.dailyyoga.com.cn.ReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.core.CoreHelper;
import atlas.dailyyoga.com.cn.analytics.sdk.core.event.InputData;
import atlas.dailyyoga.com.cn.analytics.sdk.data.persistent.PersistentLoader;
import atlas.dailyyoga.com.cn.analytics.sdk.internal.beans.EventType;
import atlas.dailyyoga.com.cn.analytics.sdk.util.JSONUtils;

import org.json.JSONObject;

public class AtlasDataAPI extends AtlasDataAPIBase {
    /**
     * SDK 版本号
     */
    static final String SDK_VERSION = "1.0.0";

    /**
     * 数据上报数据格式版本号
     */
    static final String DATA_FORMAT_VERSION = "1.0.0";

    /**
     * 需要上报安装事件标志的Shared Preferences文件名称
     */
    private static final String PREFS_NAME = "atlas_data_prefs";
    /**
     * App 是否需要触发安装事件的 Key
     */
    private static final String KEY_NEEDS_INSTALLATION_REPORT = "needs_installation_report";

    public AtlasDataAPI(Context context, SAConfigOptions configOptions) {
        super(context, configOptions);
    }

    /**
     * Creates the instance on the first call only; later calls return the existing one and ignore
     * their config options.
     */
    private static synchronized AtlasDataAPI getInstance(Context context, SAConfigOptions configOptions) {
        context.getApplicationContext();
        if (null == sInstance) {
            sInstance = new AtlasDataAPI(context, configOptions);
        }
        return sInstance;
    }

    /**
     * 获取 App 是否需要上报安装事件的标志
     *
     */
    public static boolean needsInstallationReport(Context context) {
        // The flag reads false until setNeedsInstallationReport stores a value.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_NEEDS_INSTALLATION_REPORT, false);
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after sees the new value.
     */
    public static void setNeedsInstallationReport(Context context, boolean needsAppInstall) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_NEEDS_INSTALLATION_REPORT, needsAppInstall)
                .apply();
    }

    /**
     * Returns the shared instance, which is null until startWithConfigOptions has run; the context
     * argument is not read.
     */
    public static AtlasDataAPI sharedInstance(Context context) {
        return sInstance;
    }

    public static void startWithConfigOptions(Context context, SAConfigOptions configOptions) {
        // Applies the options on every call, even when the instance already existed.
        getInstance(context, configOptions).applySAConfigOptions();
    }

    public static AtlasDataAPI sharedInstance() {
        return sInstance;
    }

    public String getAppId() {
        return mSAConfigOptions.mAppId;
    }

    @Override
    public String getDistinctId() {
        try {
            // On any failure this reports the error and returns an empty string instead of
            // throwing.
            return mContextManager.getUserIdentityAPI().getDistinctId();
        } catch (Exception ex) {
            AnalyticsLog.printStackTrace(ex);
            TrackReportError.getInstance().trackReportError(
                    ReportError.DATA_PREP_FAILED,
                    "AtlasDataAPI.getDistinctId: " + ex.getMessage()
            );
            return "";
        }
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    public String getDataFormatVersion() {
        return DATA_FORMAT_VERSION;
    }

    @Override
    public void registerDynamicSuperProperties(AtlasDataDynamicSuperProperties dynamicSuperProperties) {
        this.mDynamicSuperPropertiesCallBack = dynamicSuperProperties;
    }

    @Override
    public void setServerUrl(String url) {
        try {
            // A null or empty URL is still stored, returning before any parse; getServerUrl then
            // hands that value to uploads as it is.
            if (TextUtils.isEmpty(url)) {
                mServerUrl = url;
                AnalyticsLog.i("DataAnalyticsSDK.AtlasDataAPI", "Server url is null or empty.");
                return;
            }
            final Uri serverUri = Uri.parse(url);
            // Only the host log is deferred to the track task queue; mServerUrl is set right away
            // on the calling thread.
            mTrackTaskManager.addTrackEventTask(() -> {
                String host = serverUri.getHost();
                AnalyticsLog.i("DataAnalyticsSDK.AtlasDataAPI", "Server url:" + url + " hostServer:" + host);
            });
            mServerUrl = url;
        } catch (Exception ex) {
            AnalyticsLog.printStackTrace(ex);
        }
    }

    @Override
    public void login(String loginId) {
        // Login and logout both hold mLoginIdLock, so their updates cannot interleave; logout
        // passes null to clear the id.
        synchronized (mLoginIdLock) {
            mContextManager.getUserIdentityAPI().updateLoginId(loginId);
        }
    }

    /**
     * 退出
     * <p>
     * 注销当前用户，SDK 会清空 loginId。
     */
    @Override
    public void logout() {
        synchronized (mLoginIdLock) {
            mContextManager.getUserIdentityAPI().updateLoginId(null);
        }
    }

    @Override
    public void track(String eventName) {
        track(eventName, null);
    }

    @Override
    public void track(String eventName, JSONObject properties) {
        try {
            // 注意在异步处理中，JSONObject 对象要进行一次 Copy，
            // 若出现调用方对对象的复用，可能出现多线程访问的问题
            JSONObject cloneProperties = JSONUtils.cloneJsonObject(properties);
            // Exceptions inside the queued task are reported with a track_inner tag, apart from
            // failures while copying or queueing here.
            mTrackTaskManager.addTrackEventTask(() -> {
                try {
                    InputData inputData = new InputData().setEventName(eventName).setEventType(EventType.TRACK).setProperties(cloneProperties);
                    CoreHelper.getInstance().trackEvent(inputData);
                } catch (Exception e) {
                    AnalyticsLog.printStackTrace(e);
                    TrackReportError.getInstance().trackReportError(
                            ReportError.DATA_PREP_FAILED,
                            "AtlasDataAPI.track_inner: " + e.getMessage()
                    );
                }
            });
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
            TrackReportError.getInstance().trackReportError(
                    ReportError.DATA_PREP_FAILED,
                    "AtlasDataAPI.track: " + e.getMessage()
            );
        }

    }

    /**
     * 记录激活事件
     *
     * @param properties 激活事件属性
     */
    @Override
    public void trackAppInstall(JSONObject properties) {
        trackInstallation(properties);
    }

    private void trackInstallation(JSONObject properties) {
        try {
            // for trace stage
            TrackReportError.getInstance().trackDiagnostic(
                    "atlas_AtlasDataAPI_trackInstallation_start", ""
            );
            // Two gates must both pass: the preference flag set through setNeedsInstallationReport
            // and the persisted first-install flag. Failing either skips the event but still
            // flushes stored events.
            boolean needsReport = needsInstallationReport(mInternalConfigs.context);
            if (!needsReport) {
                AnalyticsLog.i("DataAnalyticsSDK.AtlasDataAPI", "trackInstallation skip: needs_installation_report=false");
                mContextManager.getAnalyticsMessages().flush();
                return;
            }
            Boolean isFirstInstall = PersistentLoader.getInstance().getFirstInstallationPst().get();
            if (!isFirstInstall) {
                AnalyticsLog.i("DataAnalyticsSDK.AtlasDataAPI", "trackInstallation skip: is_first_install=false");
                mContextManager.getAnalyticsMessages().flush();
                return;
            }
            AnalyticsLog.i("DataAnalyticsSDK.AtlasDataAPI", "trackInstallation start: is_first_install=true, needs_installation_report=true");
            // 安装事件的默认属性
            JSONObject installProperties = new JSONObject();
            // Defaults for the install event; the caller's properties are merged with them below,
            // and launch_way comes from the ContextManager.
            installProperties.put("is_first_time", true);
            installProperties.put("is_first_day", true);
            installProperties.put("ad_channel_account_id", "");
            installProperties.put("ad_channel_source", "");
            installProperties.put("launch_way", mContextManager.getLaunchWay());
            JSONUtils.mergeJSONObject(properties, installProperties);

            TrackReportError.getInstance().trackDiagnostic(
                    "atlas_AtlasDataAPI_trackInstallation_track", ""
            );
            // Queued as an instant event named _app_installed through CoreHelper's queue rather
            // than tracked inline.
            CoreHelper.getInstance().trackQueueEvent(() -> {
                InputData inputData = new InputData().setEventName("_app_installed").
                        setProperties(installProperties).setEventType(EventType.TRACK)
                        .setIsInstant(true);
                CoreHelper.getInstance().trackEvent(inputData);
            });

            // First-install is cleared after queueing, so a second trackAppInstall stops at the
            // first-install check even while the preference flag stays true.
            PersistentLoader.getInstance().getFirstInstallationPst().commit(false);
            mContextManager.getAnalyticsMessages().flush();
        } catch (Exception ex) {
            AnalyticsLog.printStackTrace(ex);
            TrackReportError.getInstance().trackReportError(
                    ReportError.DATA_PREP_FAILED,
                    "AtlasDataAPI.trackInstallation: " + ex.getMessage()
            );
        }
    }

    @Override
    public long getMaxCacheSize() {
        return mSAConfigOptions.mMaxCacheSize;
    }

    @Override
    public String getServerUrl() {
        return mServerUrl;
    }
}
