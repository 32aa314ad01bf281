/*
 * No bundled key is given and the first key pull answers 500, so at first the activation has no
 * key. The test expects an error report whose text contains "91002". It also expects the
 * activation to succeed once a later pull delivers the config.
 */
package atlas.dailyyoga.com.cn.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atlas.dailyyoga.com.cn.Await;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertMissingKeyTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void reportWithoutKeyIsReportedAndSentOnceTheConfigArrives() throws Exception {
        server = new StubServer();
        Context context = RuntimeEnvironment.getApplication();
        server.failNext(StubServer.ADVERT_KEYS, 1, 500, "{}");
        AdvertAnalyticsAPI.Companion.startWithConfigOptions(context, AdvertConfigs.of(server, ""));
        AdvertAnalyticsAPI.Companion.setNeedsAttributionReport(context, true);

        AdvertAnalyticsAPI.Companion.getInstance().trackActivation("oaid-1", "d-1", "sc-1");

        // Matches the raw accepted REPORTS text for the quoted string "91002" instead of parsing
        // each batch.
        Await.until(() -> server.accepted(StubServer.REPORTS).stream().anyMatch(r -> r.contains("\"91002\"")));
        assertEquals(200, server.awaitRequests(StubServer.ACTIVATIONS, 1, 10000).get(0).status);
        // At least two pulls: the failed one plus at least one retry.
        assertTrue(server.requests(StubServer.ADVERT_KEYS).size() >= 2);
    }
}
