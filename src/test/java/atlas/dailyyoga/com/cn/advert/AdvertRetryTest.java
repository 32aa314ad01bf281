/*
 * The first two activation attempts are answered 500 and the third 200. The retried request must
 * carry the same _time_ts and _nonce as the first attempt, so the stored report is resent as it
 * was built rather than rebuilt.
 */
package atlas.dailyyoga.com.cn.advert;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertRetryTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void failedReportIsRetriedWithTheSameTimeAndNonce() throws Exception {
        server = new StubServer();
        Context context = RuntimeEnvironment.getApplication();
        // The next two ACTIVATIONS requests fail; the third succeeds.
        server.failNext(StubServer.ACTIVATIONS, 2, 500, "{}");
        AdvertAnalyticsAPI.Companion.startWithConfigOptions(context, AdvertConfigs.of(server, AdvertConfigs.bundledKey(server)));
        AdvertAnalyticsAPI.Companion.setNeedsAttributionReport(context, true);

        AdvertAnalyticsAPI.Companion.getInstance().trackActivation("oaid-1", "d-1", "sc-1");

        // Waits up to 10 seconds for all three attempts, retries included.
        List<StubServer.Received> attempts = server.awaitRequests(StubServer.ACTIVATIONS, 3, 10000);
        assertEquals(500, attempts.get(0).status);
        assertEquals(500, attempts.get(1).status);
        assertEquals(200, attempts.get(2).status);
        JSONObject first = new JSONObject(attempts.get(0).decoded);
        JSONObject last = new JSONObject(attempts.get(2).decoded);
        // Compares the first attempt with the third, the one that succeeded.
        assertEquals(first.getLong("_time_ts"), last.getLong("_time_ts"));
        assertEquals(first.getString("_nonce"), last.getString("_nonce"));
    }
}
