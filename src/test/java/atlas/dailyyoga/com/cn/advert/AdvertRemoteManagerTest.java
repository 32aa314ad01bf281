/*
 * Tests AdvertRemoteManager directly. A pull must store the key pair, cache the config in
 * AdvertAnalyticsStorage and notify AdvertAnalyticsNotifier listeners. A cached config beats a
 * bundled one unless its secret is empty. A failed pull is tried again. The latch counts one
 * notification per test.
 */
package atlas.dailyyoga.com.cn.advert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atlas.dailyyoga.com.cn.AdvertAnalyticsNotifier;
import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AdvertRemoteManagerTest {
    private StubServer server;
    private Context context;
    /**
     * JUnit creates a new test object for each test, so each one starts with a fresh latch at 1.
     */
    private final CountDownLatch notified = new CountDownLatch(1);
    private final Runnable listener = notified::countDown;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        context = RuntimeEnvironment.getApplication();
        // Registered per test and removed in tearDown, so a listener from an earlier test is not
        // counted down later.
        AdvertAnalyticsNotifier.register(listener);
    }

    @After
    public void tearDown() {
        AdvertAnalyticsNotifier.unregister(listener);
        server.close();
    }

    private AdvertRemoteManager manager(String configJson, AdvertAnalyticsStorage storage) {
        // Every report and signing argument is empty; advertUrl, the package "pkg" and configJson
        // are set.
        return new AdvertRemoteManager(
                new AdvertConfig(server.advertUrl(), Collections.emptyList(), "pkg", configJson,
                        "", "", "", "", "", "", 120L, 5),
                storage);
    }

    @Test
    public void pullAppliesCachesAndNotifies() throws Exception {
        AdvertAnalyticsStorage storage = new AdvertAnalyticsStorage(context);
        AdvertRemoteManager manager = manager("", storage);

        manager.pullConfigFromServer();

        // The pull finishes in the background; the notification means the key is in place.
        assertTrue(notified.await(5, TimeUnit.SECONDS));
        assertEquals(server.accessKeyId, manager.getSecreteKey().getAccessKeyId());
        assertTrue(storage.getRemoteConfig().contains(server.accessSecret));
        StubServer.Received request = server.requests(StubServer.ADVERT_KEYS).get(0);
        // The key request's query is exactly "platform=android" and carries an X-GUIDE-KEY header.
        assertEquals("platform=android", request.query);
        assertTrue(request.header("X-GUIDE-KEY") != null);
    }

    @Test
    public void cachedConfigWinsOverBundledUntilItLacksAKey() {
        AdvertAnalyticsStorage storage = new AdvertAnalyticsStorage(context);
        String bundled = server.keysData("bundled-id", "bundled-secret");

        // With nothing cached, the bundled key is used.
        assertEquals("bundled-id", manager(bundled, storage).getSecreteKey().getAccessKeyId());

        storage.saveRemoteConfig(server.keysData("cached-id", "cached-secret"));
        // A cached config holding a key beats the bundled one.
        assertEquals("cached-id", manager(bundled, storage).getSecreteKey().getAccessKeyId());

        storage.saveRemoteConfig(server.keysData("empty-id", ""));
        // A cached config whose secret is empty falls back to the bundled key.
        assertEquals("bundled-id", manager(bundled, storage).getSecreteKey().getAccessKeyId());
    }

    @Test
    public void failedPullIsRetried() throws Exception {
        server.failNext(StubServer.ADVERT_KEYS, 1, 500, "{}");
        AdvertRemoteManager manager = manager("", new AdvertAnalyticsStorage(context));

        manager.pullConfigFromServer();

        // The notification comes only after the retried pull, so this waits longer than the first
        // test.
        assertTrue(notified.await(10, TimeUnit.SECONDS));
        // Exactly two pulls: the failed one and the successful retry.
        assertEquals(2, server.requests(StubServer.ADVERT_KEYS).size());
        assertEquals(server.accessKeyId, manager.getSecreteKey().getAccessKeyId());
    }
}
