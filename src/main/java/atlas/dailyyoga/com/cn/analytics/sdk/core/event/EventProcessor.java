/*
 * Builds one stored event from an InputData. The name and type come from the input; the time, the
 * ids from UserIdentityAPI, and the app, device and SDK blocks are added; the properties are
 * merged from the super properties, then the plugins, then the event itself. The resulting JSON is
 * written through the DbAdapter singleton, and an instant event then triggers a flush of the
 * analytics messages. Subclasses decide in trackEvent how process is reached, and failures are
 * reported rather than thrown.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.core.event;

import android.content.Context;

import atlas.dailyyoga.com.cn.AnalyticsLog;
import atlas.dailyyoga.com.cn.ReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.AtlasDataAPI;
import atlas.dailyyoga.com.cn.analytics.sdk.TrackReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.core.ContextManager;
import atlas.dailyyoga.com.cn.analytics.sdk.data.adapter.DbAdapter;
import atlas.dailyyoga.com.cn.analytics.sdk.plugin.property.beans.SAPropertiesFetcher;
import atlas.dailyyoga.com.cn.analytics.sdk.useridentity.UserIdentityAPI;
import atlas.dailyyoga.com.cn.analytics.sdk.util.JSONUtils;
import atlas.dailyyoga.com.cn.util.AppInfoUtils;
import atlas.dailyyoga.com.cn.util.DeviceUtils;
import atlas.dailyyoga.com.cn.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件处理：组装事件、写入数据库，即时事件写入后立即上报。
 */
public abstract class EventProcessor {
    private static final String TAG = "DataAnalyticsSDK.EventProcessor";
    protected final ContextManager mContextManager;

    public EventProcessor(ContextManager contextManager) {
        mContextManager = contextManager;
    }

    public abstract void trackEvent(InputData inputData);

    /**
     * Steps run in this order: assemble the event, stop if toJSONObject returns null, store it,
     * stop if the insert returns a negative id, then flush for an instant event. A stored event
     * that is not instant waits for a later flush.
     */
    protected void process(InputData inputData) {
        try {
            AtlasDataAPI atlasDataAPI = mContextManager.getAtlasDataAPI();
            UserIdentityAPI userIdentityAPI = mContextManager.getUserIdentityAPI();
            TrackEvent event = new TrackEvent();
            event.setEventName(inputData.getEventName());
            event.setType(inputData.getEventType().getEventType());
            // The time is the moment process runs, not the moment the input was created.
            event.setTime(System.currentTimeMillis());
            event.setDataFormatVersion(atlasDataAPI.getDataFormatVersion());
            event.setDistinctId(userIdentityAPI.getDistinctId());
            event.setLoginId(userIdentityAPI.getLoginId());
            event.setApp(appInfo(atlasDataAPI));
            event.setDevice(deviceInfo(mContextManager.getContext()));
            // The SDK block holds only the SDK version, under _version.
            event.setSdk(new JSONObject().put("_version", atlasDataAPI.getSDKVersion()));
            event.setProperties(properties(atlasDataAPI, inputData));

            JSONObject json = event.toJSONObject();
            if (json == null) {
                TrackReportError.getInstance().trackReportError(ReportError.DATA_ASSEMBLE_FAILED, inputData.getEventName());
                return;
            }
            // The no-argument getInstance returns null until getInstance(ContextManager) has run;
            // without that setup the NullPointerException falls into the catch below and is
            // reported as an assembly failure.
            if (DbAdapter.getInstance().addJSON(json) < 0) {
                TrackReportError.getInstance().trackReportError(ReportError.DB_INSERT_FAILED, inputData.getEventName());
                return;
            }
            AnalyticsLog.i(TAG, "track event: " + json);
            if (inputData.isInstant()) {
                // The flush runs only after a successful insert, so the instant event is already
                // stored when the flush starts.
                mContextManager.getAnalyticsMessages().flush();
            }
        } catch (Exception e) {
            AnalyticsLog.printStackTrace(e);
            TrackReportError.getInstance().trackReportError(ReportError.DATA_ASSEMBLE_FAILED,
                    "EventProcessor.process: " + e.getMessage());
        }
    }

    /**
     * The static super properties, then the dynamic ones, then the property plugins, then the
     * event's own; a later one wins on the same key.
     */
    private JSONObject properties(AtlasDataAPI atlasDataAPI, InputData inputData) throws JSONException {
        // getSuperProperties builds a new object on each call, so the plugins and the event's keys
        // change this copy's top level and leave the options untouched.
        JSONObject properties = atlasDataAPI.getSuperProperties();
        SAPropertiesFetcher fetcher = new SAPropertiesFetcher();
        fetcher.setProperties(properties);
        // The plugins edit this same object through the fetcher, so they see the super properties
        // and can override them, while the event's own keys merged next override the plugins. For
        // example, super {a:1}, a plugin setting a:2 and the event giving {a:3} end with a=3.
        mContextManager.getPluginManager().propertiesHandler(fetcher);
        JSONUtils.mergeJSONObject(inputData.getProperties(), properties);
        return properties;
    }

    private JSONObject appInfo(AtlasDataAPI atlasDataAPI) throws JSONException {
        return new JSONObject()
                .put("_app_id", atlasDataAPI.getAppId())
                .put("_version", AppInfoUtils.getAppVersionName(mContextManager.getContext()))
                .put("_platform", "android");
    }

    private JSONObject deviceInfo(Context context) throws JSONException {
        int[] size = DeviceUtils.getDeviceSize(context);
        return new JSONObject()
                .put("_manufacturer", DeviceUtils.getManufacturer())
                .put("_brand", DeviceUtils.getBrand())
                .put("_model", DeviceUtils.getModel())
                .put("_os", DeviceUtils.getOS())
                .put("_os_version", DeviceUtils.getOSVersion())
                .put("_network_type", NetworkUtils.networkType(context))
                .put("_timezone", DeviceUtils.getTimeZone())
                .put("_language", DeviceUtils.getLanguage(context))
                .put("_width", size[0])
                .put("_height", size[1])
                .put("_android_id", DeviceUtils.getAndroidId(context));
    }
}
