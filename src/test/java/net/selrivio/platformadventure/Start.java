/*
 * Reuses AppTest's launchWithAds and recorded scripts; being a JUnit test, it runs only through
 * the test runner, and it fails by timeout if no ad loads within ten seconds.
 */
package net.selrivio.platformadventure;

import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import policyserver.PolicyServer;

/**
 * Not a test: the README's start command. Starts the policy server stand-in with stubs/' policy,
 * then MainActivity in its host (created, started and resumed), and prints what the app did.
 */
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        // Sends Robolectric's log to stdout, so the app's log lines print as they happen.
        ShadowLog.stream = System.out;
        HttpsServer server = PolicyServer.start(new File("stubs/policies"));
        try {
            launchWithAds();
            System.out.println("Started " + activity.getLocalClassName() + "; the page is "
                + shadowOf(web).getLastLoadedUrl());
            System.out.println("Ad policy saved: " + saved().getAll());
            System.out.println("Scripts sent to the page: " + scripts());
        } finally {
            // Runs even when the launch times out, so the server never outlives the run.
            server.stop(0);
        }
    }
}
