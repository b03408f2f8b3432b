/*
 * Helpers shared by the Robolectric tests. An instance runs stubs/DataServer.java as a separate
 * JVM on a free local port and waits for its first output line before the test goes on; close
 * kills that process. The static part launches Main and keeps each controller so that stopAll can
 * reset their connections. It also names the app's files in the same ralrevo.net directory that
 * DisplayMainActivity uses, and polls conditions while running the main looper.
 */
package net.ralrevo.display;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helpers: the stand-in data server of stubs/ as its own process, the app's files and
 * settings, and waiting for the UI thread.
 */
class StandIn implements AutoCloseable {

    static final String MESSAGES = "stubs/messages.jsonl";

    /**
     * Static, so it outlives a single test. stopAll has to run after each test to reset and empty
     * it.
     */
    private static final List<ActivityController<Main>> started = new ArrayList<>();

    final int port;
    private final Process process;

    StandIn() throws IOException {
        port = freePort();
        // Java's single-file launch runs the source directly. Error output is merged so that a
        // startup error becomes the first line read below.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/DataServer.java", MESSAGES, String.valueOf(port))
                .redirectErrorStream(true).start();
        // Blocks until the server prints a line. The "DataServer:" prefix shows that it started;
        // otherwise the line goes into the failure message.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        assertTrue("stand-in server did not start: " + line, line != null && line.startsWith("DataServer:"));
    }

    String url() {
        return "127.0.0.1:" + port;
    }

    @Override
    public void close() throws InterruptedException {
        // Waits until the process has ended, so its connections are dropped before the test
        // continues.
        process.destroyForcibly().waitFor();
    }

    /** Starts Main as its host does; stopAll ends the connections of those started. */
    static ActivityController<Main> launch() {
        // setup takes the activity through create, start and resume before returning.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        started.add(controller);
        return controller;
    }

    static void stopAll() {
        for (ActivityController<Main> controller : started) {
            // get returns the controller's current activity, which after a recreation is the new
            // one.
            controller.get().resetConnection();
        }
        started.clear();
    }

    static int freePort() throws IOException {
        // Port 0 lets the system choose a free port. The socket is closed on return, leaving the
        // port without a listener for the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static File appFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "ralrevo.net/" + name);
    }

    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("RalreVoDisplay", Context.MODE_PRIVATE);
    }

    /**
     * Runs the main looper before each check, so work that worker threads posted through
     * runOnUiThread is applied. After 20 seconds it fails, naming what it was waiting for.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // 50 ms between checks gives the worker threads time instead of spinning.
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }
}
