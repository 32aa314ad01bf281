/*
 * With the key service failing ten times and the first activation answered 401, the report stays
 * stored and unsent. Calling onAvailable on every ConnectivityManager callback Robolectric holds,
 * which looks to the SDK like the network coming back, must make it send the stored report again,
 * and this time it is accepted.
 */
package atlas.dailyyoga.com.cn.advert;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertNetworkTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void networkComingBackResendsTheStoredReport() throws Exception {
        server = new StubServer();
        Context context = RuntimeEnvironment.getApplication();
        // the key service stays down and the report is rejected once, so it stays stored and unsent
        server.failNext(StubServer.ADVERT_KEYS, 10, 500, "{}");
        server.failNext(StubServer.ACTIVATIONS, 1, 401, "{\"code\":4011}");
        AdvertAnalyticsAPI.Companion.startWithConfigOptions(context, AdvertConfigs.of(server, AdvertConfigs.bundledKey(server)));
        AdvertAnalyticsAPI.Companion.setNeedsAttributionReport(context, true);
        AdvertAnalyticsAPI.Companion.getInstance().trackActivation("oaid-1", "d-1", "sc-1");
        server.awaitRequests(StubServer.ACTIVATIONS, 1, 5000);
        // After 500 ms there is still one request, so no resend happens without a trigger.
        Thread.sleep(500);
        assertEquals(1, server.requests(StubServer.ACTIVATIONS).size());

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls each registered NetworkCallback by hand with the current active network.
        for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(manager.getActiveNetwork());
        }

        // The ACTIVATIONS failure was armed for one request only, so the resend gets 200.
        assertEquals(200, server.awaitRequests(StubServer.ACTIVATIONS, 2, 5000).get(1).status);
    }
}
