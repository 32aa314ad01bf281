/*
 * Checks that trackAppInstall sends nothing until setNeedsInstallationReport is set. It then sends
 * one _app_installed event that merges the caller's properties with defaults, and a later call
 * sends nothing.
 */
package atlas.dailyyoga.com.cn.analytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atlas.dailyyoga.com.cn.Await;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void installEventIsSentOnceAndOnlyWhenNeeded() throws Exception {
        server = new StubServer();
        Context context = RuntimeEnvironment.getApplication();
        AtlasDataAPI.startWithConfigOptions(context,
                new SAConfigOptions(server.baseUrl(), "app-1", server.keysData(server.accessKeyId, server.accessSecret))
                        .launchWay("icon"));
        AtlasDataAPI api = AtlasDataAPI.sharedInstance();
        JSONObject props = new JSONObject().put("ad_channel_source", "store").put("extra", 7);

        api.trackAppInstall(props);
        // No events request of any status within half a second means the call was dropped, not
        // sent and failed.
        Thread.sleep(500);
        assertTrue(server.requests(StubServer.EVENTS).isEmpty());

        AtlasDataAPI.setNeedsInstallationReport(context, true);
        api.trackAppInstall(props);
        JSONObject installed = Await.events(server, 1).get(0);
        assertEquals("_app_installed", installed.getString("event_name"));
        JSONObject properties = installed.getJSONObject("properties");
        assertEquals(true, properties.getBoolean("is_first_time"));
        assertEquals(true, properties.getBoolean("is_first_day"));
        // ad_channel_account_id defaults to an empty string when the caller gives none;
        // ad_channel_source and extra come from props, and launch_way comes from the config's
        // "icon".
        assertEquals("", properties.getString("ad_channel_account_id"));
        assertEquals("store", properties.getString("ad_channel_source"));
        assertEquals("icon", properties.getString("launch_way"));
        assertEquals(7, properties.getInt("extra"));

        // A repeat call after the report adds no accepted event, so the install is reported once.
        api.trackAppInstall(props);
        Thread.sleep(500);
        assertEquals(1, Await.accepted(server).size());
    }
}
