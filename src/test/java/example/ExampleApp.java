package example;

import android.app.Application;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import atlas.dailyyoga.com.cn.advert.AdvertAnalyticsAPI;
import atlas.dailyyoga.com.cn.advert.AdvertConfig;
import atlas.dailyyoga.com.cn.analytics.sdk.AtlasDataAPI;
import atlas.dailyyoga.com.cn.analytics.sdk.SAConfigOptions;

/**
 * The README example: an app that starts both halves of the SDK and tracks an event. The server
 * url comes from the system property atlas.example.server (the stand-in's base url).
 */
public class ExampleApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        String server = System.getProperty("atlas.example.server");

        AtlasDataAPI.startWithConfigOptions(this, new SAConfigOptions(server, "example-app", "").launchWay("icon"));
        AtlasDataAPI atlas = AtlasDataAPI.sharedInstance();

        AdvertAnalyticsAPI.Companion.startWithConfigOptions(this, new AdvertConfig(server + "advert",
                Collections.singletonList("example-sdk"), getPackageName(), "",
                "", "", "", "", "", "", 120L, 5));
        AdvertAnalyticsAPI.Companion.setNeedsAttributionReport(this, true);
        try {
            atlas.track("example_opened", new JSONObject().put("screen", "home"));
            AdvertAnalyticsAPI.Companion.getInstance().trackActivation("example-oaid", atlas.getDistinctId(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
