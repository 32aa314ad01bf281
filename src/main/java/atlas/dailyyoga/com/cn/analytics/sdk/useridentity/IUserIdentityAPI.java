/*
 * Reads the distinct and login IDs and replaces the login ID.
 */
package atlas.dailyyoga.com.cn.analytics.sdk.useridentity;

public interface IUserIdentityAPI {
    String getDistinctId();

    String getLoginId();

    void updateLoginId(String loginId);
}
