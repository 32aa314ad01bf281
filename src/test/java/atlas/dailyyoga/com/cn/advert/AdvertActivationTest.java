/*
 * Checks the activation report end to end. trackActivation sends nothing until
 * setNeedsAttributionReport(context, true). After that one request goes out, carrying package, SDK
 * list, ids, device and app fields, plus a key id and an HMAC signature header. The storage is
 * then marked activated, and a later call sends nothing more.
 */
package atlas.dailyyoga.com.cn.advert;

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
import atlas.dailyyoga.com.cn.util.DeviceUtils;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertActivationTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void oneSignedActivationReportIsSentOnlyWhenNeeded() throws Exception {
        server = new StubServer();
        Context context = RuntimeEnvironment.getApplication();
        // An empty config JSON gives no bundled key, so the test waits for the key pull to be
        // accepted before tracking.
        AdvertAnalyticsAPI.Companion.startWithConfigOptions(context, AdvertConfigs.of(server, ""));
        AdvertAnalyticsAPI api = AdvertAnalyticsAPI.Companion.getInstance();
        Await.until(() -> !server.accepted(StubServer.ADVERT_KEYS).isEmpty());

        // the gate: nothing is sent before setNeedsAttributionReport(context, true)
        api.trackActivation("oaid-1", "d-1", "sc-1");
        // 500 ms gives the gated call time to send anything it wrongly would.
        Thread.sleep(500);
        assertTrue(server.requests(StubServer.ACTIVATIONS).isEmpty());

        AdvertAnalyticsAPI.Companion.setNeedsAttributionReport(context, true);
        api.trackActivation("oaid-1", "d-1", "sc-1");
        StubServer.Received request = server.awaitRequests(StubServer.ACTIVATIONS, 1, 5000).get(0);
        JSONObject body = new JSONObject(request.decoded);
        // "com.example.app" and "sdk-a" come from AdvertConfigs.of; the ids are the
        // trackActivation arguments.
        assertEquals("com.example.app", body.getString("package_name"));
        assertEquals("sdk-a", body.getJSONArray("fusion_sdk_list").getString(0));
        assertEquals("d-1", body.getString("distinct_id"));
        assertEquals("sc-1", body.getString("sc_distinct_id"));
        assertEquals("oaid-1", body.getString("oaid"));
        assertEquals(DeviceUtils.getModel(), body.getJSONObject("_device").getString("_model"));
        assertEquals(DeviceUtils.getDeviceSize(context)[0], body.getJSONObject("_device").getInt("_width"));
        assertEquals("phone", body.getJSONObject("_app").getString("_platform_sub"));
        // The key id and secret are the pair StubServer handed out on the key pull; the signature
        // must match StubServer.hmac over the decoded body.
        assertEquals(server.accessKeyId, request.header("X-ADTRK-KEY-ID"));
        assertEquals(StubServer.hmac(request.decoded, server.accessSecret), request.header("X-ADTRK-SIGNATURE"));
        // Polled because the activated flag is written in the background after the accepted
        // request.
        Await.until(() -> new AdvertAnalyticsStorage(context).isActivated());

        // Same call once activated; after 500 ms the request count is still one.
        api.trackActivation("oaid-1", "d-1", "sc-1");
        Thread.sleep(500);
        assertEquals(1, server.requests(StubServer.ACTIVATIONS).size());
    }
}
