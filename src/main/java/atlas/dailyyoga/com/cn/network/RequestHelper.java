/*
 * Builds and runs one synchronous HTTP request on the calling thread. The Builder collects the
 * method, URL, form params or a JSON body, headers, an attempt count and optional timeouts;
 * executeSync turns them into a RequestHelper and dispatches it. GET puts the params into the
 * query string, while POST sends them form-encoded or sends the JSON string instead. Each attempt
 * uses a fresh UrlHttpClient. A non-200 response is retried until the attempts run out, and at
 * most one redirect is followed per RequestHelper, without using up an attempt.
 */
package atlas.dailyyoga.com.cn.network;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class RequestHelper {
    private final String url;
    private final Map<String,String> paramsMap;
    private final String jsonData;
    private final Map<String,String> headerMap;
    private final int retryCount;
    private final HttpConfig httpConfig;
    /**
     * Set when the first redirect is followed; after that a redirect status is handled like any
     * other failure and retried at the current URL.
     */
    private boolean isRedirected = false;

    public static class Builder{
        private final HttpMethod httpMethod;
        private final String httpUrl;
        private Map<String,String> paramsMap;
        private String jsonData;
        private Map<String,String> headerMap;
        /**
         * Counts total attempts, not extra retries: the default 1 means one try, and 3 means up to
         * three tries.
         */
        private int retryCount = 1;
        /**
         * Stays null unless a timeout setter is called.
         */
        private HttpConfig httpConfig;

        public Builder(HttpMethod httpMethod, String httpUrl) {
            this.httpMethod = httpMethod;
            this.httpUrl = httpUrl;
        }

        /**
         * 1.参数和JSON必须留一个null
         * @param paramsMap 参数
         * @return this
         */
        public Builder params(Map<String,String> paramsMap) {
            this.paramsMap = paramsMap;
            return this;
        }
        /**
         * 1.参数和JSON必须留一个null
         * @param jsonData 参数
         * @return this
         */
        public Builder jsonData(String jsonData) {
            this.jsonData = jsonData;
            return this;
        }

        /**
         * 2.HEADER不是必须的
         * @param headerMap HEADER
         * @return this
         */
        public Builder header(Map<String, String> headerMap) {
            this.headerMap = headerMap;
            return this;
        }

        /**
         * 3.重试次数
         * @param retryCount 次数
         * @return this
         */
        public Builder retryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        /**
         * 4.设置http请求超时
         * >0 单位毫秒
         * @param connectionTimeout 毫秒数
         * @return this
         */
        public Builder connectionTimeout(int connectionTimeout) {
            // Created lazily and shared by both timeout setters, so setting one timeout keeps the
            // other.
            if(httpConfig == null) {
                httpConfig = new HttpConfig();
            }
            httpConfig.setConnectionTimeout(connectionTimeout);
            return this;
        }
        /**
         * 5.设置http读取超时
         * >0 单位毫秒
         * @param readTimeout 毫秒数
         * @return this
         */
        public Builder readTimeout(int readTimeout) {
            if(httpConfig == null) {
                httpConfig = new HttpConfig();
            }
            httpConfig.setReadTimeout(readTimeout);
            return this;
        }

        /**
         * Blocks until all attempts finish. Every call builds a new RequestHelper, so the redirect
         * flag starts fresh each time.
         */
        public RealResponse executeSync() {
            RequestHelper requestHelper = new RequestHelper(httpUrl, httpConfig, paramsMap, jsonData, headerMap, retryCount);
            return requestHelper.execute(httpMethod);
        }

    }

    private RequestHelper(String url, HttpConfig httpConfig, Map<String, String> paramsMap, String jsonData, Map<String, String> headerMap, int retryCount) {
        this.url = url;
        this.httpConfig = httpConfig;
        this.paramsMap = paramsMap;
        this.jsonData = jsonData;
        this.headerMap = headerMap;
        this.retryCount = retryCount;
    }

    /**
     * 执行请求
     * @param httpMethod method
     * @return response
     */
    private RealResponse execute(HttpMethod httpMethod) {
        // Anything other than GET, including a null method, takes the POST path.
        if (httpMethod == HttpMethod.GET) {
            return urlHttpGetSync(url, retryCount);
        } else {
            return urlHttpPostSync(url, retryCount);
        }
    }

    /**
     * 获取请求body
     * 判断应该读取表单参数还是JSON
     * @param paramsMap 标单参数
     * @param jsonData JSON
     * @return body
     */
    private String getPostBody(Map<String, String> paramsMap, String jsonData) {
        // Form params take priority when both are set; with neither, the body is null.
        if (paramsMap != null) {
            return getPostBodyFormParamsMap(paramsMap);
        } else if (!TextUtils.isEmpty(jsonData)) {
            return jsonData;
        }
        return null;
    }

    /**
     * 获取表单参数字符串
     * @param paramsMap 标单参数
     * @return 表单参数字符串
     */
    private String getPostBodyFormParamsMap(Map<String, String> paramsMap) {
        // Builds "k1=v1&k2=v2" in the map's iteration order, URL-encoding both sides as UTF-8; for
        // example, {"a b": "x&y"} becomes "a+b=x%26y".
        if (paramsMap != null) {
            StringBuilder postBuffer = new StringBuilder();
            try {
                boolean isFirstTime = true;
                for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                    if (isFirstTime) {
                        isFirstTime = false;
                    } else {
                        postBuffer.append("&");
                    }
                    postBuffer.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    postBuffer.append("=");
                    postBuffer.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                return postBuffer.toString();
            } catch (UnsupportedEncodingException e) {
                // The whole body becomes null, so no partial body is sent.
                return null;
            }
        }
        return null;
    }

    /**
     * 获取请求体类型
     * 表单 返回null
     * JSON 返回 application/json;charset=utf-8
     * @param paramsMap 标单参数
     * @param jsonData JSON
     * @return 类型
     */
    private String getPostBodyType(Map<String, String> paramsMap, String jsonData){
        if (paramsMap != null) {
            return null;
        } else if (!TextUtils.isEmpty(jsonData)) {
            return "application/json;charset=utf-8";
        }
        return null;
    }

    private String getUrl(String url, Map<String, String> paramsMap) {
        if (url != null && paramsMap != null) {
            if (!url.contains("?")) {
                url += "?";
            } else {
                url += "&";
            }
            try {
                for (String key : paramsMap.keySet()) {
                    url += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(paramsMap.get(key), "UTF-8") + "&";
                }
            } catch (UnsupportedEncodingException e) {
                // An encoding failure yields a null URL rather than a partly built one.
                return null;
            }
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * count is decremented first, so it now holds the attempts left after this one.
     */
    private RealResponse urlHttpGetSync(String url, int count) {
        count--;
        RealResponse realResponse = new UrlHttpClient().setHttpConfig(httpConfig).getSync(getUrl(url, paramsMap), headerMap);
        if (!realResponse.isOK()) {
            // Follows Location once; count + 1 gives back the attempt just used, so the redirect
            // doesn't consume one. The query params are appended again to the new location.
            if (!isRedirected && HttpUtil.isRedirect(realResponse.httpCode)) {
                isRedirected = true;
                return urlHttpGetSync(realResponse.location , count + 1);
            } else {
                // Retries immediately with the same URL until count reaches zero; there is no
                // delay between attempts.
                if (count != 0) {
                    return urlHttpGetSync(url, count);
                }
            }
        }
        return realResponse;
    }

    private RealResponse urlHttpPostSync(String url, int count) {
        count--;
        // Body and content type are rebuilt from the same params on every attempt, including the
        // redirected one.
        RealResponse realResponse = new UrlHttpClient().setHttpConfig(httpConfig).postSync(url, getPostBody(paramsMap, jsonData), getPostBodyType(paramsMap, jsonData), headerMap);
        if (!realResponse.isOK()) {
            if (!isRedirected && HttpUtil.isRedirect(realResponse.httpCode)) {
                isRedirected = true;
                // The same body is posted again to the redirect target, not switched to GET.
                return urlHttpPostSync(realResponse.location, count + 1);
            } else {
                if (count != 0) {
                    return urlHttpPostSync(url, count);
                }
            }
        }
        return realResponse;
    }

}
