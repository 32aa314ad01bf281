/*
 * Checks three upload rules in order against one SDK. A flush whose tries all fail keeps the
 * stored rows, and deleteAll empties the events table. setServerUrl then sends later uploads to a
 * second StubServer, while the first accepts nothing more.
 */
package atlas.dailyyoga.com.cn.analytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atlas.dailyyoga.com.cn.Await;
import atlas.dailyyoga.com.cn.analytics.sdk.core.CoreHelper;
import atlas.dailyyoga.com.cn.analytics.sdk.data.adapter.DbAdapter;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    private StubServer server;
    private StubServer moved;

    @After
    public void tearDown() {
        server.close();
        // moved exists only if the test reached its last step.
        if (moved != null) {
            moved.close();
        }
    }

    @Test
    public void failedUploadKeepsRowsDeleteAllEmptiesAndServerUrlMoves() throws Exception {
        server = new StubServer();
        Context context = RuntimeEnvironment.getApplication();
        AtlasDataAPI.startWithConfigOptions(context,
                new SAConfigOptions(server.baseUrl(), "app-1", server.keysData(server.accessKeyId, server.accessSecret)));
        AtlasDataAPI api = AtlasDataAPI.sharedInstance();
        AnalyticsMessages messages = api.getContextManager().getAnalyticsMessages();

        // a 500 on every try of a flush keeps the rows for the next flush
        server.failNext(StubServer.EVENTS, 4, 500, "{}");
        api.track("kept");
        CoreHelper.getInstance().trackQueueEvent(messages::flush);
        // Four failures queued and exactly four requests, still four after a pause, means one
        // flush makes four tries; the rows then remain stored.
        Await.until(() -> server.requests(StubServer.EVENTS).size() == 4);
        Thread.sleep(300);
        assertEquals(4, server.requests(StubServer.EVENTS).size());
        assertNotNull(DbAdapter.getInstance().generateDataString("events", 30));
        messages.flush();
        assertEquals("kept", Await.events(server, 1).get(0).getString("event_name"));

        // deleteAll empties the table
        api.track("dropped");
        // Waits until the row holding the event is stored, so deleteAll runs on a table that
        // really has it.
        Await.until(() -> {
            String[] stored = DbAdapter.getInstance().generateDataString("events", 30);
            return stored != null && stored[1].contains("dropped");
        });
        messages.deleteAll();
        Await.until(() -> DbAdapter.getInstance().generateDataString("events", 30) == null);

        // setServerUrl moves the uploads
        moved = new StubServer();
        // The url given is the full upload address: the base url plus the events path.
        api.setServerUrl(moved.baseUrl() + "api/v2/events/batch");
        api.track("moved");
        CoreHelper.getInstance().trackQueueEvent(messages::flush);
        assertEquals(1, moved.awaitRequests(StubServer.EVENTS, 1, 5000).size());
        Thread.sleep(300);
        // The first server still holds only the kept event: dropped was never uploaded, and moved
        // went elsewhere.
        assertEquals(1, Await.accepted(server).size());
    }
}
