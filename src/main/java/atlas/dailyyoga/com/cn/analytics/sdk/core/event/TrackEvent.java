/*
 * Adds a distinct ID, login ID and event name to the base event and flattens everything into one
 * JSON record per tracked event.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.core.event;

import atlas.dailyyoga.com.cn.AnalyticsLog;
import atlas.dailyyoga.com.cn.util.DeviceUtils;

import org.json.JSONObject;

public class TrackEvent extends Event {
    private String mDistinctId;
    private String mEventName;
    private String mLoginId;

    public String getDistinctId() {
        return mDistinctId;
    }

    public String getEventName() {
        return mEventName;
    }

    public String getLoginId() {
        return mLoginId;
    }

    public void setDistinctId(String distinctId) {
        this.mDistinctId = distinctId;
    }

    public void setEventName(String eventName) {
        this.mEventName = eventName;
    }

    public void setLoginId(String loginId) {
        this.mLoginId = loginId;
    }

    @Override
    public JSONObject toJSONObject() {
        try {
            JSONObject json = new JSONObject();
            json.put("_version", getDataFormatVersion());
            // Uses getTime, so an event whose time was never set is stamped with the moment it is
            // serialized.
            json.put("_time_ts", getTime());
            // Generates a new random nonce on every call, so serializing the same event twice
            // gives two records that differ.
            json.put("_nonce", DeviceUtils.generateRandomString());
            // With org.json, putting a null value removes the key, so unset sections and IDs are
            // left out of the record instead of written as null.
            json.put("_app", getApp());
            json.put("_device", getDevice());
            json.put("_sdk", getSdk());
            json.put("distinct_id", getDistinctId());
            json.put("login_id", getLoginId());
            json.put("type", getType());
            json.put("event_name", getEventName());
            json.put("properties", getProperties());
            return json;
        } catch (Exception ex) {
            AnalyticsLog.printStackTrace(ex);
        }
        // Reached only when a put throws, so callers must check for null.
        return null;
    }
}
