/*
 * Base data for one analytics event: timestamp, format version, type, properties, and the app,
 * device and SDK sections. Subclasses choose the JSON layout in toJSONObject.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.core.event;

import org.json.JSONObject;

public abstract class Event {
    private long mTime;
    private String mDataFormatVersion;
    private String mType;
    private JSONObject mProperties;
    private JSONObject mApp;
    private JSONObject mDevice;
    private JSONObject mSdk;

    /**
     * A stored 0 means the time was never set. Each such call returns the current moment, so two
     * calls can return different values.
     */
    public long getTime() {
        return mTime == 0 ? System.currentTimeMillis() : mTime;
    }

    public String getType() {
        return mType;
    }

    public JSONObject getProperties() {
        return mProperties;
    }

    public JSONObject getApp() {
        return mApp;
    }

    public void setProperties(JSONObject properties) {
        this.mProperties = properties;
    }

    public void setApp(JSONObject app) {
        this.mApp = app;
    }

    /**
     * Non-positive input is replaced by the current time. For example, setTime(-5) or setTime(0)
     * stores now, so mTime stays 0 only if setTime is never called.
     */
    public void setTime(long timeMillis) {
        if (timeMillis > 0) {
            this.mTime = timeMillis;
        } else {
            this.mTime = System.currentTimeMillis();
        }
    }

    public void setType(String type) {
        this.mType = type;
    }

    public JSONObject getSdk() {
        return mSdk;
    }

    public void setSdk(JSONObject sdk) {
        this.mSdk = sdk;
    }

    public JSONObject getDevice() {
        return mDevice;
    }

    public String getDataFormatVersion() {
        return mDataFormatVersion;
    }

    public void setDevice(JSONObject device) {
        this.mDevice = device;
    }

    public void setDataFormatVersion(String version) {
        this.mDataFormatVersion = version;
    }

    public abstract JSONObject toJSONObject();
}
