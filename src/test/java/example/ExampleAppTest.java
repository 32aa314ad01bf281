/*
 * Runs ExampleApp as the Robolectric application against a StubServer shared by the class. It
 * drives one activity through its lifecycle, waits for events and an activation report, and prints
 * what the server accepted.
 */
package example;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atlas.dailyyoga.com.cn.Await;
import server.StubServer;

/** Runs the README example under Robolectric and prints what the stand-in server received. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleAppTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
        // ExampleApp.onCreate reads this property, so it must be set before Robolectric creates
        // the application for the test.
        System.setProperty("atlas.example.server", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void appRunsAgainstTheStandIn() throws Exception {
        Robolectric.buildActivity(Activity.class).create().start().resume().pause().stop();
        Await.until(() -> Await.accepted(server).size() >= 3
                && !server.accepted(StubServer.ACTIVATIONS).isEmpty());

        System.out.println("== events the stand-in received ==");
        // The opt getters keep a missing field from throwing while printing.
        Await.accepted(server).forEach(event -> System.out.println(event.optString("event_name") + " " + event.optJSONObject("properties")));
        System.out.println("== activation reports ==");
        server.accepted(StubServer.ACTIVATIONS).forEach(System.out::println);
    }
}
