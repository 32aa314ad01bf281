/*
 * of fills an AdvertConfig with StubServer's advert and report URLs and signing values, SDK list
 * ["sdk-a"], package "com.example.app", and 120L and 5 as the last two arguments.
 */
package atlas.dailyyoga.com.cn.advert;

import java.util.Collections;

import server.StubServer;

/** An AdvertConfig pointing at the stand-in, with its report-log server and credentials. */
final class AdvertConfigs {

    static AdvertConfig of(StubServer server, String configJson) {
        return new AdvertConfig(server.advertUrl(), Collections.singletonList("sdk-a"), "com.example.app",
                configJson, server.reportUrl(), server.signKey, server.signValue, server.aesKey, server.aesOffset,
                "", 120L, 5);
    }

    /**
     * Config JSON holding the server's own key id and secret.
     */
    static String bundledKey(StubServer server) {
        return server.keysData(server.accessKeyId, server.accessSecret);
    }
}
