/*
 * Stand-in for the servers that the analytics SDK talks to, written for this project's tests and
 * README example from the SDK's own callers; it recalls no real server. One JDK HttpServer on
 * 127.0.0.1 serves:
 *   GET  .../keys                the key service (api/v1/keys and advert/keys): a key pair made at start
 *   POST /api/v2/events/batch    event upload: URL-decodes, Base64-decodes and gunzips the body,
 *                                checks X-ATLAS-KEY-ID and X-ATLAS-SIGNATURE, records the events
 *   POST /advert/activations     a plain stand-in of an ad-attribution service: undoes the gzip
 *                                encoding, records the JSON and the X-ADTRK-* headers, answers 200
 *   POST /report/log             the report-log server: checks the sign header, decrypts the
 *                                AES body and records the reports
 * Every request is recorded with its path, headers, body as sent and body as decoded.
 * failNext(path, times, status, body) makes the next requests of a path answer that status and
 * body instead (for a 3xx status the body is sent as the Location header).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer implements AutoCloseable {
    public static final String ATLAS_KEYS = "/api/v1/keys";
    public static final String ADVERT_KEYS = "/advert/keys";
    public static final String EVENTS = "/api/v2/events/batch";
    public static final String ACTIVATIONS = "/advert/activations";
    public static final String REPORTS = "/report/log";

    /** One request as the server saw it. decoded is the body after the route undid its encoding. */
    public static class Received {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers;
        public final String body;
        public final String decoded;
        public final int status;

        Received(String method, String path, String query, Map<String, String> headers, String body, String decoded, int status) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.decoded = decoded;
            this.status = status;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    public final String accessKeyId = "key-" + randomText(8);
    public final String accessSecret = randomText(32);
    public final String signKey;
    public final String signValue;
    public final String aesKey;
    public final String aesOffset;

    private final HttpServer http;
    private final List<Received> received = new ArrayList<>();
    private final Map<String, Deque<String[]>> failures = new HashMap<>();

    public StubServer(int port, String signKey, String signValue, String aesKey, String aesOffset) throws IOException {
        this.signKey = signKey;
        this.signValue = signValue;
        this.aesKey = aesKey;
        this.aesOffset = aesOffset;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** A server on a free port with report-log credentials made at start. */
    public StubServer() throws IOException {
        this(0, "X-REPORT-SIGN", randomText(16), randomText(16), randomText(16));
    }

    /** SAConfigOptions' server url: ends with a slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** AdvertConfig's server url: no trailing slash. */
    public String advertUrl() {
        return baseUrl() + "advert";
    }

    public String reportUrl() {
        return baseUrl() + REPORTS.substring(1);
    }

    /** The keys answer in the form the SDK caches, usable as a bundled configJson. */
    public String keysData(String keyId, String secret) {
        return "{\"platform\":\"android\",\"count\":1,\"keys\":[{\"access_key_id\":\"" + keyId
                + "\",\"access_secret\":\"" + secret + "\",\"platform\":\"android\",\"description\":\"stub\"}]}";
    }

    public synchronized void failNext(String path, int times, int status, String body) {
        Deque<String[]> queue = failures.computeIfAbsent(path, p -> new ArrayDeque<>());
        for (int i = 0; i < times; i++) {
            queue.add(new String[]{String.valueOf(status), body});
        }
    }

    /** Every request of a path so far, failed ones included. */
    public synchronized List<Received> requests(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) {
            if (r.path.equals(path)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The decoded bodies of the requests of a path that were answered 200. */
    public synchronized List<String> accepted(String path) {
        List<String> list = new ArrayList<>();
        for (Received r : requests(path)) {
            if (r.status == 200) {
                list.add(r.decoded);
            }
        }
        return list;
    }

    /** Waits until a path has at least count requests (any status), up to timeoutMillis. */
    public List<Received> awaitRequests(String path, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<Received> list = requests(path);
        while (list.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            list = requests(path);
        }
        return list;
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
        String decoded = null;
        int status;
        String answer;
        try {
            if (path.endsWith("/keys")) {
                decoded = body;
                boolean guided = headers.get("x-guide-key") != null;
                status = guided ? 200 : 401;
                answer = guided ? "{\"code\":0,\"data\":" + keysData(accessKeyId, accessSecret) + "}" : "{\"code\":401}";
            } else if (path.equals(EVENTS)) {
                decoded = gunzip(URLDecoder.decode(body, "UTF-8"));
                boolean signed = accessKeyId.equals(headers.get("x-atlas-key-id"))
                        && hmac(decoded, accessSecret).equals(headers.get("x-atlas-signature"));
                status = signed ? 200 : 401;
                answer = signed ? "{\"code\":0}" : "{\"code\":4011}";
            } else if (path.equals(ACTIVATIONS)) {
                decoded = gunzip(body);
                status = 200;
                answer = "{\"code\":0}";
            } else if (path.equals(REPORTS)) {
                boolean signed = signValue.equals(headers.get(signKey.toLowerCase(Locale.ROOT)));
                decoded = signed ? decrypt(body) : null;
                status = signed ? 200 : 401;
                answer = signed ? "{\"code\":0}" : "{\"code\":401}";
            } else {
                decoded = body;
                status = 404;
                answer = "{\"code\":404}";
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"code\":400,\"msg\":\"" + e + "\"}";
        }
        String[] failure = nextFailure(path);
        if (failure != null) {
            status = Integer.parseInt(failure[0]);
            answer = failure[1];
        }
        synchronized (this) {
            received.add(new Received(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                    headers, body, decoded, status));
        }
        if (status >= 300 && status < 400) {
            exchange.getResponseHeaders().add("Location", answer);
            answer = "";
        }
        System.out.println("[stub] " + exchange.getRequestMethod() + " " + path + " -> " + status
                + (decoded == null || decoded.isEmpty() ? "" : " " + decoded));
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized String[] nextFailure(String path) {
        Deque<String[]> queue = failures.get(path);
        return queue == null ? null : queue.poll();
    }

    private String decrypt(String hex) throws Exception {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // PKCS5 padding in the JDK is the PKCS7 padding of a 16-byte block.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(aesOffset.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(bytes), StandardCharsets.UTF_8);
    }

    private static String gunzip(String base64) throws IOException {
        byte[] compressed = Base64.getDecoder().decode(base64);
        return new String(readAll(new GZIPInputStream(new ByteArrayInputStream(compressed))), StandardCharsets.UTF_8);
    }

    public static String hmac(String data, String secret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static String randomText(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** Runs the server alone: java -cp target/test-classes server.StubServer [port] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        StubServer server = new StubServer(port, "X-REPORT-SIGN", randomText(16), randomText(16), randomText(16));
        System.out.println("server url (SAConfigOptions): " + server.baseUrl());
        System.out.println("advert url (AdvertConfig):    " + server.advertUrl());
        System.out.println("report-log url:               " + server.reportUrl());
        System.out.println("access key id / secret:       " + server.accessKeyId + " / " + server.accessSecret);
        System.out.println("report sign header / value:   " + server.signKey + " / " + server.signValue);
        System.out.println("report AES key / offset:      " + server.aesKey + " / " + server.aesOffset);
        System.out.println("Ctrl-C stops it.");
        Thread.currentThread().join();
    }
}
