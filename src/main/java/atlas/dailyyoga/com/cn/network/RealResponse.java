/*
 * Holds the outcome of one HTTP request (status code, redirect location, raw body text and any
 * exception) and reads the body as JSON on demand. getData pulls the "data" field, and
 * isSecretKeyError reports a 401 status whose JSON "code" is 4011.
 */
package atlas.dailyyoga.com.cn.network;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONObject;

public class RealResponse {

    public static final int SECRET_KEY_ERROR_CODE = 4011;

    public Exception exception;
    public int httpCode;
    public String location;
    public String result;
    String requestURL;

    /**
     * Returns an empty string when result can't be parsed as JSON or has no "data" field; the
     * parse error is printed, not thrown.
     */
    public String getData() {
        String data = "";
        try {
            JSONObject jsonObject = new JSONObject(result);
            data = jsonObject.optString("data");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
    public boolean isOK() {
        return HttpURLConnection.HTTP_OK == httpCode;
    }


    public boolean isSecretKeyError(){
        boolean isSecretKeyError = false;
        int errorCode = 0;
        try {
            JSONObject jsonObject = new JSONObject(result);
            errorCode = jsonObject.optInt("code");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both conditions must hold: a 401 with another code, or code 4011 with another status,
        // gives false, and an unparseable body leaves errorCode at 0.
        if (HttpURLConnection.HTTP_UNAUTHORIZED == httpCode && SECRET_KEY_ERROR_CODE == errorCode) {
            isSecretKeyError = true;
        }
        return isSecretKeyError;
    }

    @Override
    public String toString() {
        return String.format(Locale.getDefault(),
                "httpCode:%d\nresult:%s\nrequestURL:%s\nexception:%s",
                httpCode, result, requestURL, exception==null?"":exception.getMessage());
    }
}
