/*
 * Tests RequestHelper.Builder with synchronous calls against a StubServer made fresh for each
 * test. It checks the query string and headers of a GET, which body a POST sends for JSON or form
 * data, how retryCount counts tries on a non-200 answer, and that a redirect is followed once.
 * Results are read from the server's record of each request.
 */
package atlas.dailyyoga.com.cn.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void getSendsHeadersAndParams() {
        // Insertion order fixes the order of the query string compared below.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("platform", "android");
        params.put("q", "a b&c=d 瑜伽");
        RealResponse response = new RequestHelper.Builder(HttpMethod.GET, server.baseUrl() + "api/v1/keys")
                .header(Map.of("X-GUIDE-KEY", "guide"))
                .params(params)
                .executeSync();

        assertTrue(response.isOK());
        assertTrue(response.getData().contains(server.accessKeyId));
        StubServer.Received request = server.requests(StubServer.ATLAS_KEYS).get(0);
        assertEquals("guide", request.header("X-GUIDE-KEY"));
        // Form encoding: spaces become +, & becomes %26 and = becomes %3D, while the two non-ASCII
        // characters become their UTF-8 bytes, percent-encoded.
        assertEquals("platform=android&q=a+b%26c%3Dd+%E7%91%9C%E4%BC%BD", request.query);
    }

    @Test
    public void postSendsJsonOrFormBody() {
        // The server has no /echo route: it answers 404 but still records the method, body and
        // headers.
        RealResponse json = new RequestHelper.Builder(HttpMethod.POST, server.baseUrl() + "echo")
                .jsonData("{\"k\":1}").executeSync();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "x y");
        params.put("b", "1");
        new RequestHelper.Builder(HttpMethod.POST, server.baseUrl() + "echo")
                .params(params).jsonData("{\"ignored\":1}").executeSync();

        assertEquals(404, json.httpCode);
        List<StubServer.Received> requests = server.requests("/echo");
        assertEquals("POST", requests.get(0).method);
        assertEquals("{\"k\":1}", requests.get(0).body);
        assertEquals("application/json;charset=utf-8", requests.get(0).header("Content-Type"));
        // With both params and jsonData set, the form body is sent and the JSON is dropped.
        assertEquals("a=x+y&b=1", requests.get(1).body);
        assertFalse(requests.get(1).header("Content-Type").startsWith("application/json"));
    }

    @Test
    public void retriesUpToRetryCountOnNon200() {
        server.failNext(StubServer.ATLAS_KEYS, 2, 500, "{}");
        RealResponse ok = new RequestHelper.Builder(HttpMethod.GET, server.baseUrl() + "api/v1/keys")
                .header(Map.of("X-GUIDE-KEY", "guide")).retryCount(3).executeSync();
        assertTrue(ok.isOK());
        // retryCount counts all tries: two queued 500s, then a 200 on the third.
        assertEquals(3, server.requests(StubServer.ATLAS_KEYS).size());

        server.failNext(StubServer.ATLAS_KEYS, 2, 500, "{}");
        RealResponse failed = new RequestHelper.Builder(HttpMethod.GET, server.baseUrl() + "api/v1/keys")
                .header(Map.of("X-GUIDE-KEY", "guide")).retryCount(2).executeSync();
        assertEquals(500, failed.httpCode);
        // Two tries, both 500, so the 500 is returned; requests total 3 + 2 = 5.
        assertEquals(5, server.requests(StubServer.ATLAS_KEYS).size());
    }

    @Test
    public void followsOneRedirectOnly() {
        server.failNext("/moved", 1, 302, server.baseUrl() + "api/v1/keys");
        RealResponse followed = new RequestHelper.Builder(HttpMethod.GET, server.baseUrl() + "moved")
                .header(Map.of("X-GUIDE-KEY", "guide")).executeSync();
        // The keys route answers 200 only with X-GUIDE-KEY, so the header was carried onto the
        // redirected request.
        assertTrue(followed.isOK());

        server.failNext("/first", 1, 302, server.baseUrl() + "second");
        server.failNext("/second", 1, 302, server.baseUrl() + "api/v1/keys");
        RealResponse second = new RequestHelper.Builder(HttpMethod.POST, server.baseUrl() + "first")
                .jsonData("{}").executeSync();
        // The chain first, second, keys stops after one hop: second's 302 is returned as is.
        assertEquals(302, second.httpCode);
        assertEquals(1, server.requests("/second").size());
    }
}
