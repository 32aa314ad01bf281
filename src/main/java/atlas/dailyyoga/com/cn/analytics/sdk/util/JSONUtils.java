package atlas.dailyyoga.com.cn.analytics.sdk.util;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * A deep copy; null gives null.
     */
    public static JSONObject cloneJsonObject(JSONObject source) throws JSONException {
        return source == null ? null : new JSONObject(source.toString());
    }

    /**
     * Copies every key of source into dest, replacing dest's value on the same key; a null source
     * changes nothing.
     */
    public static void mergeJSONObject(JSONObject source, JSONObject dest) throws JSONException {
        if (source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            dest.put(key, source.get(key));
        }
    }
}
