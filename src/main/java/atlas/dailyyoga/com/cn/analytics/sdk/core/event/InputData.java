/*
 * Carries one track call's name, properties, EventType and instant flag to EventProcessor.process,
 * and each setter returns this so that a call can be built in one chained expression. Nothing is
 * checked here: a null event type makes process fail and report when it reads the type, and null
 * properties simply add nothing.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.core.event;

import atlas.dailyyoga.com.cn.analytics.sdk.internal.beans.EventType;

import org.json.JSONObject;

/**
 * 一次埋点调用的输入
 */
public class InputData {
    private String mEventName;
    private JSONObject mProperties;
    private EventType mEventType;
    /** An instant event is flushed right after it is stored. */
    private boolean mIsInstant;

    public String getEventName() {
        return mEventName;
    }

    public InputData setEventName(String eventName) {
        mEventName = eventName;
        return this;
    }

    public JSONObject getProperties() {
        return mProperties;
    }

    public InputData setProperties(JSONObject properties) {
        mProperties = properties;
        return this;
    }

    public EventType getEventType() {
        return mEventType;
    }

    public InputData setEventType(EventType eventType) {
        mEventType = eventType;
        return this;
    }

    public boolean isInstant() {
        return mIsInstant;
    }

    public InputData setIsInstant(boolean isInstant) {
        mIsInstant = isInstant;
        return this;
    }
}
