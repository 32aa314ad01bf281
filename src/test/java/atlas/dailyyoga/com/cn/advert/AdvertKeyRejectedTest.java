/*
 * Starts with a bundled key and has the first activation rejected with 401 and body code 4011. The
 * test expects a second key pull, a retried activation answered 200, and a warning with code 401
 * passed to the AdvertTrackReportWarning callback.
 */
package atlas.dailyyoga.com.cn.advert;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import atlas.dailyyoga.com.cn.Await;
import atlas.dailyyoga.com.cn.WarningReport;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertKeyRejectedTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void rejectedKeyIsPulledAgainAndTheAppWarned() throws Exception {
        server = new StubServer();
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<WarningReport> warning = new AtomicReference<>();
        // Set before start, so a warning raised early is not missed.
        AdvertTrackReportWarning.getInstance().setErrorReportCallback(warning::set);
        AdvertAnalyticsAPI.Companion.startWithConfigOptions(context, AdvertConfigs.of(server, AdvertConfigs.bundledKey(server)));
        AdvertAnalyticsAPI.Companion.setNeedsAttributionReport(context, true);
        // Waiting for the first pull keeps it from consuming the armed failure; failNext is set
        // for ACTIVATIONS only after it.
        Await.until(() -> server.accepted(StubServer.ADVERT_KEYS).size() == 1);
        // Only the next ACTIVATIONS request is answered 401; later ones succeed.
        server.failNext(StubServer.ACTIVATIONS, 1, 401, "{\"code\":4011}");

        AdvertAnalyticsAPI.Companion.getInstance().trackActivation("oaid-1", "d-1", "sc-1");

        List<StubServer.Received> attempts = server.awaitRequests(StubServer.ACTIVATIONS, 2, 10000);
        assertEquals(401, attempts.get(0).status);
        assertEquals(200, attempts.get(1).status);
        // One pull at start plus one after the rejection.
        assertEquals(2, server.requests(StubServer.ADVERT_KEYS).size());
        // Runs the queued main-looper work so the warning callback has fired before the assertion.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(401, warning.get().getCode());
    }
}
