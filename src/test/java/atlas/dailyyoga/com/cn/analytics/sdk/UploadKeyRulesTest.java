/*
 * Checks how uploads depend on the secret key. With no bundled key and the first key pull answered
 * 500, a flush has no key: it reports an error to the report-log route and keeps the event until
 * the key arrives. Later, an upload answered 401 with code 4011 makes the SDK pull the key again
 * and warn the app through TrackReportWarning's callback.
 */
package atlas.dailyyoga.com.cn.analytics.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import atlas.dailyyoga.com.cn.Await;
import atlas.dailyyoga.com.cn.WarningReport;
import atlas.dailyyoga.com.cn.analytics.sdk.core.CoreHelper;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadKeyRulesTest {
    private StubServer server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void missingOrRejectedKeyIsPulledAgainAndTheEventsWait() throws Exception {
        server = new StubServer();
        Context context = RuntimeEnvironment.getApplication();
        // configJson below is empty, so this failure leaves the SDK with no key at start.
        server.failNext(StubServer.ATLAS_KEYS, 1, 500, "{}");
        // These are the sign header, sign value, AES key and offset the server's report route
        // checks and decrypts with, so reports are accepted and readable.
        AtlasDataAPI.startWithConfigOptions(context, new SAConfigOptions(server.baseUrl(), "app-1", "")
                .reportLogServerUrl(server.reportUrl()).reportLogSignKey(server.signKey)
                .reportLogSignValue(server.signValue).reportLogAesKey(server.aesKey)
                .reportLogAesOffset(server.aesOffset));
        AtlasDataAPI api = AtlasDataAPI.sharedInstance();
        AnalyticsMessages messages = api.getContextManager().getAnalyticsMessages();

        // no key yet: the flush reports SECRET_KEY_NULL, and the event goes out once the key is pulled
        api.track("waiting");
        CoreHelper.getInstance().trackQueueEvent(messages::flush);
        Await.until(() -> server.accepted(StubServer.REPORTS).stream().anyMatch(r -> r.contains("\"1002\"")));
        Await.until(() -> api.getContextManager().getRemoteManager().getSecreteKey() != null);
        // No upload was tried at all while keyless, counting failed requests too.
        assertEquals(0, server.requests(StubServer.EVENTS).size());
        messages.flush();
        assertEquals("waiting", Await.events(server, 1).get(0).getString("event_name"));

        // a rejected key (401, code 4011) is cleared and pulled again, and the app is warned
        AtomicReference<WarningReport> warning = new AtomicReference<>();
        TrackReportWarning.getInstance().setErrorReportCallback(warning::set);
        // Taken before the rejection, so the wait below can see a new key pull.
        int keyPulls = server.requests(StubServer.ATLAS_KEYS).size();
        // The same reply the server itself gives for a bad signature.
        server.failNext(StubServer.EVENTS, 1, 401, "{\"code\":4011}");
        api.track("rejected");
        CoreHelper.getInstance().trackQueueEvent(messages::flush);
        Await.until(() -> server.requests(StubServer.ATLAS_KEYS).size() > keyPulls);
        // Runs tasks posted to the main looper, so the warning callback has run before the warning
        // is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(401, warning.get().getCode());
        Await.until(() -> api.getContextManager().getRemoteManager().getSecreteKey() != null);
        messages.flush();
        assertEquals("rejected", Await.events(server, 2).get(1).getString("event_name"));
    }
}
