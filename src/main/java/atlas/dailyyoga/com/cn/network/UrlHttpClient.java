/*
 * Sends one GET or POST over HttpURLConnection on the calling thread and returns a RealResponse
 * with the url, status, Location header, body text and any exception. Timeouts come from the
 * HttpConfig and redirects are not followed. Any failure is stored in the response rather than
 * thrown, so callers check both exception and httpCode. The connection is disconnected before
 * returning whenever one was opened.
 */
package atlas.dailyyoga.com.cn.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One synchronous request over HttpURLConnection. Redirects are not followed here: the status and
 * Location come back for RequestHelper to decide.
 */
public class UrlHttpClient {
    private HttpConfig httpConfig = new HttpConfig();

    /**
     * A null config keeps the current one; returns this for chaining.
     */
    public UrlHttpClient setHttpConfig(HttpConfig httpConfig) {
        if (httpConfig != null) {
            this.httpConfig = httpConfig;
        }
        return this;
    }

    public RealResponse getSync(String url, Map<String, String> headers) {
        return request("GET", url, null, null, headers);
    }

    public RealResponse postSync(String url, String body, String contentType, Map<String, String> headers) {
        return request("POST", url, body, contentType, headers);
    }

    private RealResponse request(String method, String url, String body, String contentType, Map<String, String> headers) {
        RealResponse response = new RealResponse();
        response.requestURL = url;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            // Following is off so that a 3xx status and its Location header reach the caller.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(httpConfig.getConnectionTimeout());
            connection.setReadTimeout(httpConfig.getReadTimeout());
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Set after the caller's headers, so it replaces any Content-Type given in headers.
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            if (body != null) {
                // setDoOutput must come before getOutputStream; the body is sent as UTF-8 bytes
                // and the stream is closed before the response is read.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status.
            response.httpCode = connection.getResponseCode();
            response.location = connection.getHeaderField("Location");
            // Statuses below 400 read the normal stream and 400 and up read the error stream,
            // which may be null; a 302 reads the normal stream, so its body also lands in result.
            InputStream in = response.httpCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            response.result = readAll(in);
        } catch (Exception e) {
            // Any failure, including a timeout, is kept here, and fields already set, such as
            // httpCode, keep their values.
            response.exception = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    private static String readAll(InputStream in) throws IOException {
        // A null error stream gives a null result.
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads 4096 bytes at a time and decodes all the bytes together as UTF-8 at the end,
            // so a multi-byte character split across two reads still decodes correctly.
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
