/*
 * Callback supplying super properties as a JSON object; it may throw JSONException.
 */
package atlas.dailyyoga.com.cn.analytics.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态公共属性接口
 */
public interface AtlasDataDynamicSuperProperties {
    JSONObject getDynamicSuperProperties() throws JSONException;
}
