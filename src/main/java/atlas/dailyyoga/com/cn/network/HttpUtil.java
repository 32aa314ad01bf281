/*
 * Tells whether an HTTP status code is a redirect: 301, 302, 303, 307 or 308.
 */
package atlas.dailyyoga.com.cn.network;

public class HttpUtil {

    public static boolean isRedirect(int httpCode) {
        return httpCode == 301 || httpCode == 302 || httpCode == 303 || httpCode == 307 || httpCode == 308;
    }
}
