/*
 * Checks the upload format of tracked events and how properties from four sources merge.
 * Properties come from the config's dynamicProperties, a registered property plugin, a dynamic
 * super-properties callback and the per-call JSON. The key named shared is set by three of these
 * sources to show which one wins. The events are flushed through the core queue and checked on the
 * server side, and the stored rows must be gone afterwards.
 */
package atlas.dailyyoga.com.cn.analytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atlas.dailyyoga.com.cn.Await;
import atlas.dailyyoga.com.cn.analytics.sdk.core.CoreHelper;
import atlas.dailyyoga.com.cn.analytics.sdk.data.adapter.DbAdapter;
import atlas.dailyyoga.com.cn.analytics.sdk.plugin.property.SAPropertyPlugin;
import atlas.dailyyoga.com.cn.analytics.sdk.plugin.property.beans.SAPropertiesFetcher;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AtlasDataTrackTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void trackedEventsArriveAfterAFlushWithAllTheirProperties() throws Exception {
        server = new StubServer();
        Context context = RuntimeEnvironment.getApplication();
        // No bundled key data here, so the secret key must be pulled from the server before
        // uploads can be signed; the wait for the secret key below covers that.
        SAConfigOptions options = new SAConfigOptions(server.baseUrl(), "app-1", "")
                .dynamicProperties(new JSONObject().put("static_prop", "s").put("shared", "static"))
                .registerPropertyPlugin(new SAPropertyPlugin() {
                    @Override
                    public void properties(SAPropertiesFetcher fetcher) {
                        try {
                            // put can throw the checked JSONException, which properties() cannot
                            // declare, so it is rethrown unchecked.
                            fetcher.getProperties().put("plugin_prop", "p");
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    }
                });
        AtlasDataAPI.startWithConfigOptions(context, options);
        AtlasDataAPI api = AtlasDataAPI.sharedInstance();
        api.registerDynamicSuperProperties(() -> new JSONObject().put("dynamic_prop", "d").put("shared", "dynamic"));
        Await.until(() -> api.getContextManager().getRemoteManager().getSecreteKey() != null);

        api.track("a");
        api.track("b", new JSONObject().put("own", 1).put("shared", "own"));
        // Queued on the same core queue as the two track calls, so the flush is processed after
        // them.
        CoreHelper.getInstance().trackQueueEvent(() -> api.getContextManager().getAnalyticsMessages().flush());

        List<JSONObject> events = Await.events(server, 2);
        JSONObject a = events.get(0);
        JSONObject b = events.get(1);
        assertEquals("a", a.getString("event_name"));
        assertEquals("track", a.getString("type"));
        assertEquals(api.getDistinctId(), a.getString("distinct_id"));
        assertEquals("app-1", a.getJSONObject("_app").getString("_app_id"));
        assertEquals("Android", a.getJSONObject("_device").getString("_os"));
        assertEquals("1.0.0", a.getJSONObject("_sdk").getString("_version"));
        JSONObject aProps = a.getJSONObject("properties");
        assertEquals("s", aProps.getString("static_prop"));
        assertEquals("d", aProps.getString("dynamic_prop"));
        assertEquals("p", aProps.getString("plugin_prop"));
        // Precedence on shared: the dynamic super properties override the config's "static", and
        // on event b the per-call "own" overrides both.
        assertEquals("dynamic", aProps.getString("shared"));
        assertEquals("b", b.getString("event_name"));
        assertEquals(1, b.getJSONObject("properties").getInt("own"));
        assertEquals("own", b.getJSONObject("properties").getString("shared"));
        // generateDataString returns null once the events table holds no rows, so the uploaded
        // rows were deleted after the 200.
        Await.until(() -> DbAdapter.getInstance().generateDataString("events", 30) == null);
    }
}
