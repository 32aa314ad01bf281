/*
 * Checks that an activity started before the SDK is initialized, and passed as its context, is
 * counted once: init emits one launch, stopping the activity emits one exit, and nothing else is
 * accepted.
 */
package atlas.dailyyoga.com.cn.analytics.core;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import atlas.dailyyoga.com.cn.Await;
import atlas.dailyyoga.com.cn.analytics.sdk.AtlasDataAPI;
import atlas.dailyyoga.com.cn.analytics.sdk.SAConfigOptions;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DelayInitTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void startingFromAStartedActivityCountsItOnce() throws Exception {
        server = new StubServer();
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();

        AtlasDataAPI.startWithConfigOptions(controller.get(),
                new SAConfigOptions(server.baseUrl(), "app-1", server.keysData(server.accessKeyId, server.accessSecret)));
        // The launch is recorded even though the activity's start ran before the SDK existed.
        assertEquals("_app_launched", Await.events(server, 1).get(0).getString("event_name"));
        controller.resume().pause().stop();

        List<JSONObject> events = Await.events(server, 2);
        assertEquals("_app_exited", events.get(1).getString("event_name"));
        // The pause gives any extra launch or exit time to upload; exactly two accepted events
        // means the activity was not counted twice.
        Thread.sleep(300);
        assertEquals(2, Await.accepted(server).size());
    }
}
