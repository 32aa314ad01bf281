/*
 * Keeps JSON objects in one map keyed by event name, with the key "properties" reserved for the
 * shared property object that getProperties and setProperties use.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.plugin.property.beans;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * description: 属性获取器
 */
public class SAPropertiesFetcher {
    /**
     * Setting an existing name replaces its object, and getting a name never set returns null.
     */
    private final Map<String, JSONObject> eventJson = new HashMap<>();

    public JSONObject getEventJson(String eventName) {
        return eventJson.get(eventName);
    }

    public JSONObject getProperties() {
        return eventJson.get("properties");
    }

    public void setEventJson(String eventName, JSONObject json) {
        eventJson.put(eventName, json);
    }

    public void setProperties(JSONObject properties) {
        this.eventJson.put("properties", properties);
    }

    @Override
    public String toString() {
        return "SAPropertiesFetcher{" +
                "eventJson=" + eventJson +
                '}';
    }
}
