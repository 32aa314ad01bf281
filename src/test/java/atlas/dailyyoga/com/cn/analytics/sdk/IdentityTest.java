/*
 * Checks that the distinct id is non-empty and carries over into a second AtlasDataAPI built from
 * the same context and options. It also checks that login leaves the distinct id unchanged, and
 * that login_id appears on events after login and disappears after logout.
 */
package atlas.dailyyoga.com.cn.analytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atlas.dailyyoga.com.cn.Await;
import atlas.dailyyoga.com.cn.analytics.sdk.core.CoreHelper;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IdentityTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void distinctIdIsKeptAndLoginIdFollowsLoginAndLogout() throws Exception {
        server = new StubServer();
        Context context = RuntimeEnvironment.getApplication();
        SAConfigOptions options = new SAConfigOptions(server.baseUrl(), "app-1", server.keysData(server.accessKeyId, server.accessSecret));
        AtlasDataAPI.startWithConfigOptions(context, options);
        AtlasDataAPI api = AtlasDataAPI.sharedInstance();
        String distinctId = api.getDistinctId();

        assertFalse(distinctId.isEmpty());
        // A fresh instance reading the same id shows the id is kept outside this one object.
        assertEquals(distinctId, new AtlasDataAPI(context, options).getDistinctId());

        // the login id is read when the queued event is processed, so each step waits for its event
        api.login("u1");
        api.track("in");
        // The flush is queued behind the track, so the upload holds the event just tracked.
        CoreHelper.getInstance().trackQueueEvent(() -> api.getContextManager().getAnalyticsMessages().flush());
        JSONObject in = Await.events(server, 1).get(0);
        assertEquals("u1", in.getString("login_id"));
        assertEquals(distinctId, in.getString("distinct_id"));

        api.logout();
        api.track("out");
        CoreHelper.getInstance().trackQueueEvent(() -> api.getContextManager().getAnalyticsMessages().flush());
        // After logout the key is absent altogether, not empty.
        assertFalse(Await.events(server, 2).get(1).has("login_id"));
    }
}
