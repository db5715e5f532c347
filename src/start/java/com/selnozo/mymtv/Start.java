package com.selnozo.mymtv;

import android.view.View;

import org.apache.cordova.CordovaPlugin;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

import contentserver.ContentServer;

/**
 * Starts the app: the content stand-in, then MainActivity on Robolectric (the Android host), then the plugin calls
 * that the page's JavaScript would make, read from a calls file: one `ACTION JSON-ARRAY-ARGS` a line, or
 * `wait SECONDS`. It prints every reply and event as it arrives.
 *
 * Usage: Start CALLS-FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // Passed as a system property because JUnit builds the test instance itself, with no
        // arguments. args[0] must be present.
        System.setProperty("start.calls", args[0]);
        runOnRobolectric(Start.class);
    }

    /** Runs the class's @Test method in Robolectric's Android, then exits with its outcome. */
    static void runOnRobolectric(Class<?> run) {
        // Every failure's stack trace is printed. The exit code is 0 only if all tests passed.
        final Result result = JUnitCore.runClasses(run);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        final ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
        // The server is stopped in finally, so a failing call still frees its port.
        try {
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            final Host host = new Host(activity.findViewById(R.id.video_player));
            final CordovaPlugin plugin = Host.plugin(activity, "VMNPlayer");
            final View spinner = activity.findViewById(R.id.loading_panel);
            // An array so the lambda can change it. It holds the last printed state, so only
            // changes are printed.
            final boolean[] spinning = {false};
            host.onStep = () -> {
                if (spinning[0] != (spinner.getVisibility() == View.VISIBLE)) {
                    spinning[0] = !spinning[0];
                    System.out.println("  spinner " + (spinning[0] ? "shown" : "hidden"));
                }
            };
            int callbackId = 0;
            for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // A limit of 2 keeps the JSON arguments whole, spaces included.
                final String[] call = line.split("\\s+", 2);
                System.out.println("> " + line);
                if (call[0].equals("wait")) {
                    // Seconds may be fractional: "wait 1.5" runs the host for 1500 ms.
                    host.run((long) (Double.parseDouble(call[1]) * 1000));
                } else {
                    // Ids run VMNPlayer1, VMNPlayer2 and so on, one per call, so each reply can be
                    // matched to its call.
                    final String id = "VMNPlayer" + (++callbackId);
                    // A call with no arguments gets an empty JSON array.
                    Host.exec(activity, plugin, call[0], call.length > 1 ? call[1] : "[]", id,
                            result -> System.out.println("< " + id + " " + result.getStatus() + " " + result.getMessage()));
                    host.run(0);
                }
            }
        } finally {
            server.stop();
        }
    }
}
