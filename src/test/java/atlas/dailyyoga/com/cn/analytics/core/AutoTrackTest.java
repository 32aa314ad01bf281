/*
 * Drives Robolectric activity lifecycles against a StubServer to check the SDK's automatic launch
 * and exit events. The SDK starts with the server's own key pair and tracks one manual event. Two
 * activities then start and stop under a shadow clock, so the run time of the exit event can be
 * checked, and a restart checks the resumed-launch flags. Events are read by position, so the
 * order of launch, exit and relaunch is part of what is tested.
 */
package atlas.dailyyoga.com.cn.analytics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import atlas.dailyyoga.com.cn.Await;
import atlas.dailyyoga.com.cn.analytics.sdk.AtlasDataAPI;
import atlas.dailyyoga.com.cn.analytics.sdk.SAConfigOptions;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AutoTrackTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void activityStartAndStopSendLaunchAndExit() throws Exception {
        server = new StubServer();
        // keysData carries the pair the server checks X-ATLAS-KEY-ID and X-ATLAS-SIGNATURE
        // against, so uploads are answered 200; launch_way later echoes "push".
        AtlasDataAPI.startWithConfigOptions(RuntimeEnvironment.getApplication(),
                new SAConfigOptions(server.baseUrl(), "app-1", server.keysData(server.accessKeyId, server.accessSecret))
                        .launchWay("push"));
        // Tracked before any activity starts, so it must come first, ahead of the launch event.
        AtlasDataAPI.sharedInstance().track("before");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create().start();

        List<JSONObject> events = Await.events(server, 2);
        assertEquals("before", events.get(0).getString("event_name"));
        JSONObject launched = events.get(1);
        assertEquals("_app_launched", launched.getString("event_name"));
        JSONObject properties = launched.getJSONObject("properties");
        assertTrue(properties.getBoolean("is_first_time"));
        assertTrue(properties.getBoolean("is_first_day"));
        assertFalse(properties.getBoolean("is_resume_from_background"));
        assertEquals("push", properties.getString("launch_way"));

        // Timeline: the first activity starts at 0 s, the second at 1 s, and both stop at 3 s.
        // run_seconds 3 shows the run counts from the first start to the last stop, and the second
        // start adds no launch event.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        controller.stop();
        second.stop();
        JSONObject exited = Await.events(server, 3).get(2);
        assertEquals("_app_exited", exited.getString("event_name"));
        assertEquals(3, exited.getJSONObject("properties").getInt("run_seconds"));

        // A start after every activity has stopped is a return from background: no longer the
        // first time, but still the same day.
        controller.start();
        JSONObject relaunched = Await.events(server, 4).get(3).getJSONObject("properties");
        assertFalse(relaunched.getBoolean("is_first_time"));
        assertTrue(relaunched.getBoolean("is_first_day"));
        assertTrue(relaunched.getBoolean("is_resume_from_background"));
    }
}
