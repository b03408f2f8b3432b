/*
 * Runs the live data path against a real TCP server process that StandIn starts: a saved URL
 * connecting, UDP discovery finding and saving a server, the demo file playing with no server, and
 * an unreachable server raising an alert. Each test launches Main through StandIn and then polls
 * with waitFor. waitFor idles the main looper, so lines posted from the worker thread reach the
 * views. After each test, stopConnections resets every launched activity, so the next test starts
 * without their worker threads.
 */
package net.ralrevo.display;

import static net.ralrevo.display.StandIn.appFile;
import static net.ralrevo.display.StandIn.settings;
import static net.ralrevo.display.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.ralrevo.displaylibrary.ViewCompass;
import net.ralrevo.displaylibrary.ViewFourParameters;
import net.ralrevo.displaylibrary.ViewGraph;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    @After
    public void stopConnections() {
        StandIn.stopAll();
    }

    @Test
    public void savedUrlConnectsAndTheMessagesReachTheViews() throws Exception {
        try (StandIn server = new StandIn()) {
            // Written before launch, so the URL is already there when the activity starts up.
            settings().edit().putString("url", server.url()).commit();
            Main main = StandIn.launch().get();

            ViewFourParameters viewFour = main.findViewById(R.id.viewFour);
            ViewCompass viewCompass = main.findViewById(R.id.viewCompass);
            ViewGraph viewGraph = main.findViewById(R.id.viewGraph);
            // This polls rather than asserting at once, because messages arrive on the worker
            // thread and reach the views only when the main looper runs.
            waitFor("the first message", () -> "TWS".equals(viewFour.parameter1.title));
            // The first received line calls hideDialog, and the test expects that to leave alert
            // null.
            assertNull(main.alert);
            assertEquals("SOG", viewFour.parameter2.title);
            assertTrue(viewFour.bignumbers);
            assertEquals(30, viewCompass.course);
            assertEquals(6.2f, viewCompass.trueWind.speed, 0.001f);
            assertTrue(viewCompass.showStart);
            assertEquals("TWD shift", viewGraph.title);
            // Identity, not equality: the view must draw the activity's own series object, so
            // later samples added to it show up.
            assertTrue(viewGraph.graph == main.twd_data_short);
            // the next message's sample continues the series that "data0" gave
            waitFor("a graph path", () -> !viewGraph.graph.path.isEmpty());
            assertTrue(viewFour.parameter1.graph == main.tws_data_short);
            assertTrue(main.twd_data_short.list.size() > 12);
            // Allows 5 of slack around 75 for the base once further samples have been added to the
            // series.
            assertTrue(Math.abs(main.twd_data_short.base - 75) < 5);

            // Killing the process ends the stream, so readLine returns null. receive then shows
            // the lost-connection text, because its thread is still current.
            server.close();
            waitFor("the lost connection's alert", () -> main.alert != null
                    && main.alert.getText().toString().equals("Connection to " + server.url() + " lost"));
        }
    }

    @Test
    public void withoutUrlDiscoveryFindsTheServerAndRemembersIt() throws Exception {
        try (StandIn server = new StandIn()) {
            Main main = StandIn.launch().get();
            // With no ip file, no demo file and no saved URL, startDiscovery shows this text
            // before it starts the listening thread.
            assertEquals("Searching for server", main.alert.getText().toString());

            // Discovery passes the announced address:port to startData with save set to true,
            // which writes it into settings under url.
            waitFor("the announced server", () -> server.url().equals(settings().getString("url", "")));
            waitFor("its messages", () -> "TWD".equals(main.parameters[0].title));
            assertEquals(server.url(), main.url);
        }
    }

    @Test
    public void demoFilePlaysWithoutServer() throws Exception {
        // appFile names the same ralrevo.net directory that DisplayMainActivity reads, so this
        // copy makes startDiscovery take the demo branch.
        File demo = appFile("demo");
        demo.getParentFile().mkdirs();
        Files.copy(Paths.get(StandIn.MESSAGES), demo.toPath());

        Main main = StandIn.launch().get();

        waitFor("the demo's first message", () -> "DEPTH".equals(main.parameters[8].title));
        // A second waitFor is needed for a later line's value, because playDemo posts one
        // non-blank line a second.
        waitFor("the demo's second message", () -> "12.6".equals(main.parameters[8].value));
        assertNull(main.alert);
        // The demo branch neither writes nor removes the url setting, so it stays empty.
        assertEquals("", settings().getString("url", ""));
    }

    @Test
    public void unreachableServerShowsTheAlertAndPauseStopsSearching() throws Exception {
        // The port was free a moment ago and has no listener now, so the connection is refused and
        // receive shows "Cannot reach server" before it retries.
        settings().edit().putString("url", "127.0.0.1:" + StandIn.freePort()).commit();
        ActivityController<Main> controller = StandIn.launch();
        Main main = controller.get();
        waitFor("the alert", () -> main.alert != null && main.alert.getText().toString().startsWith("Cannot reach server"));

        // startDiscovery first stops the retrying receive thread. With no files present, it then
        // listens on the UDP port.
        main.startDiscovery();
        assertEquals("Searching for server", main.alert.getText().toString());
        // Gives the discovery thread time to bind and block in receive before the pause.
        Thread.sleep(200);
        controller.pause();
        // a second reset, as Main's onPause can make, does no harm
        main.resetConnection();
        // the port is let go when the thread leaves its receive
        waitFor("the UDP port", () -> {
            try {
                // 58170 is DisplayMainActivity.PORT. Binding it here succeeds only after
                // resetConnection has closed the socket that the discovery thread held.
                new DatagramSocket(58170).close();
                return true;
            } catch (SocketException e) {
                return false;
            }
        });
    }
}
