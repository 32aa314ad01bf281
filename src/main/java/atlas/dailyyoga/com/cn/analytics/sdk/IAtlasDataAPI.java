/*
 * Public API of the SDK: server URL, login and logout, event and install tracking, dynamic super
 * properties, and read access to cache size, server URL and distinct id.
 */
package atlas.dailyyoga.com.cn.analytics.sdk;

import org.json.JSONObject;

/**
 * SDK 对外接口
 */

public interface IAtlasDataAPI {


    void setServerUrl(String serverURL);

    void login(String loginId);

    void logout();

    void track(String eventName);

    void track(String eventName, JSONObject properties);


    void trackAppInstall(JSONObject properties);

    void registerDynamicSuperProperties(AtlasDataDynamicSuperProperties dynamicSuperProperties);

    long getMaxCacheSize();

    String getServerUrl();

    String getDistinctId();
}
