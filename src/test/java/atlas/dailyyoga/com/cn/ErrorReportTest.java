/*
 * Robolectric tests of the error-report path against StubServer. The first drives TrackReportError
 * through the startup window, batching, a failed upload and a resend. The second builds
 * ErrorReportMessages on a table holding a row already marked sending. The third checks that
 * TrackReportWarning calls its callback on the main thread.
 */
package atlas.dailyyoga.com.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import atlas.dailyyoga.com.cn.analytics.sdk.TrackReportError;
import atlas.dailyyoga.com.cn.analytics.sdk.TrackReportWarning;
import atlas.dailyyoga.com.cn.report.ErrorReportDbHelper;
import atlas.dailyyoga.com.cn.report.ErrorReportMessages;
import atlas.dailyyoga.com.cn.util.Dispatcher;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * request is zero-based: delivered(1) waits for two REPORTS requests and parses the second
     * one's decoded body as a JSON array.
     */
    private JSONArray delivered(int request) throws Exception {
        List<StubServer.Received> requests = server.awaitRequests(StubServer.REPORTS, request + 1, 5000);
        return new JSONArray(requests.get(request).decoded);
    }

    @Test
    public void reportsGoAtOnceInStartupWindowThenInBatchesOrOnFlush() throws Exception {
        TrackReportError reporter = TrackReportError.getInstance();
        // With 1L and 2 as the last two arguments, the test expects a one-second window of
        // immediate sends and batches of two.
        reporter.setup(RuntimeEnvironment.getApplication(), server.reportUrl(), "d-1", server.signKey,
                server.signValue, server.aesKey, server.aesOffset, 1L, 2);

        // Still inside the window, so this report goes out alone as the first request.
        reporter.trackReportError(ReportError.HTTP_EXCEPTION, "boom");
        JSONObject first = delivered(0).getJSONObject(0);
        assertEquals("2001", first.getString("code"));
        assertEquals("boom", first.getString("msgExtra"));
        assertEquals("d-1", first.getString("distinct_id"));

        // 1100 ms puts the next reports past the one-second window.
        Thread.sleep(1100);
        reporter.trackDiagnostic("step-a", "");
        // After 300 ms there is still only one request, because step-a is a lone pending row below
        // the batch size of two.
        Thread.sleep(300);
        assertEquals(1, server.requests(StubServer.REPORTS).size());
        // The second pending row reaches the batch size, so both go out in one request in
        // insertion order.
        reporter.trackDiagnostic("step-b", "x");
        JSONArray batch = delivered(1);
        assertEquals(2, batch.length());
        assertEquals("step-a", batch.getJSONObject(0).getString("step"));
        assertEquals("x", batch.getJSONObject(1).getString("msg"));

        // The next REPORTS request is answered with status 500 and body "{}".
        server.failNext(StubServer.REPORTS, 1, 500, "{}");
        reporter.trackDiagnostic("step-c", "");
        // step-c alone is below the batch size, so flush forces the send that meets the 500.
        reporter.flush();
        assertEquals(500, server.awaitRequests(StubServer.REPORTS, 3, 5000).get(2).status);
        // the rows go back to pending once the answer is read; a flush then sends them
        Await.until(() -> {
            // Flushed on every poll, since a flush that runs before the rows are reset finds
            // nothing pending and sends nothing.
            reporter.flush();
            return server.requests(StubServer.REPORTS).size() >= 4;
        });
        assertEquals("step-c", delivered(3).getJSONObject(0).getString("step"));
    }

    @Test
    public void rowsLeftSendingByAnEarlierProcessAreSentAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The row is inserted and marked sending directly, as an earlier process would have left
        // it.
        ErrorReportDbHelper db = ErrorReportDbHelper.Companion.getInstance(context, "earlier_reports", "reports");
        db.insert("{\"step\":\"left-sending\"}");
        db.queryAndMarkSending(5);

        // init posts resetAllSending to the same dispatcher before flush posts send, so the row is
        // pending again when send looks for it. A window of 0L means enqueue would not send at
        // once.
        ErrorReportMessages messages = new ErrorReportMessages(context, "earlier_reports", "reports",
                Dispatcher.getErrorReportInstance(), Dispatcher.getErrorReportNetworkInstance(), server.signKey,
                server.signValue, server.aesKey, server.aesOffset, 0L, 5);
        // Set before flush because send reads the URL on the dispatcher thread and returns without
        // it.
        messages.setReportUrl(server.reportUrl());
        messages.flush();

        assertEquals("left-sending", delivered(0).getJSONObject(0).getString("step"));
    }

    @Test
    public void warningReachesCallbackOnMainThread() throws Exception {
        AtomicReference<Thread> thread = new AtomicReference<>();
        AtomicReference<WarningReport> got = new AtomicReference<>();
        TrackReportWarning.getInstance().setErrorReportCallback(warning -> {
            thread.set(Thread.currentThread());
            got.set(warning);
        });
        // Raised from a background thread so the test can see which thread the callback lands on.
        Thread background = new Thread(() ->
                TrackReportWarning.getInstance().onReportWarning(new WarningReport(401, "url", "extra")));
        background.start();
        background.join();

        // Runs the work queued on the main looper, where the callback is expected to run.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), thread.get());
        assertEquals(401, got.get().getCode());
    }
}
