/*
 * Holds one request's connect and read timeouts in milliseconds, 15 seconds each unless set;
 * UrlHttpClient applies them to each connection.
 */
package atlas.dailyyoga.com.cn.network;

/**
 * Timeouts in milliseconds for one request.
 */
public class HttpConfig {
    private int connectionTimeout = 15 * 1000;
    private int readTimeout = 15 * 1000;

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
