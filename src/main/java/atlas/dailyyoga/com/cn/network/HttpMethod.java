/*
 * Names the two request verbs; any value other than GET is sent down the POST path.
 */
package atlas.dailyyoga.com.cn.network;

public enum HttpMethod {
    POST,
    GET
}
