/*
 * Test helpers that wait for work done on the SDK's background threads. until polls a condition
 * every 20 ms and fails the test after 10 seconds; events waits for StubServer to have accepted
 * enough events, then flattens each accepted EVENTS batch, a JSON array, into one list of objects.
 */
package atlas.dailyyoga.com.cn;

import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer;

/** Waiting for what the SDK does on its background threads. */
public final class Await {

    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 10000 ms; a condition that turns true after 3 seconds passes after about 150
        // polls.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** The events the stand-in accepted, one JSON object each, once at least count arrived. */
    public static List<JSONObject> events(StubServer server, int count) throws Exception {
        until(() -> accepted(server).size() >= count);
        // Read again after the wait, so the list can hold more than count events if more arrived.
        return accepted(server);
    }

    public static List<JSONObject> accepted(StubServer server) {
        List<JSONObject> events = new ArrayList<>();
        try {
            for (String batch : server.accepted(StubServer.EVENTS)) {
                JSONArray array = new JSONArray(batch);
                for (int i = 0; i < array.length(); i++) {
                    events.add(array.getJSONObject(i));
                }
            }
        } catch (Exception e) {
            // A batch that is not a JSON array of objects fails the test instead of needing a
            // checked exception.
            throw new AssertionError(e);
        }
        return events;
    }
}
