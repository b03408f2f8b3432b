/*
 * Drives Main's long-press menu through Robolectric's dialog shadows: display options, setting and
 * resetting the connection URL, locking the screen, the first-start intro, and the behaviour when
 * the manufacturer is InkBook. Each step clicks an item of the latest dialog and then idles the
 * main looper. That way the click's follow-up, such as a new dialog or a recreated activity, has
 * happened before the next assertion. Results are checked through settings, through files in the
 * app directory, and through the views of whichever activity the controller holds after
 * recreation.
 */
package net.ralrevo.display;

import static net.ralrevo.display.StandIn.appFile;
import static net.ralrevo.display.StandIn.settings;
import static net.ralrevo.display.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import net.ralrevo.displaylibrary.ViewTwoParameters;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @After
    public void stopConnections() {
        StandIn.stopAll();
    }

    /**
     * Only the newest dialog is reachable, so every helper acts on whatever the last click opened.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /**
     * Positions count from zero in the latest dialog's list. Idling runs the work that the click
     * posted, such as opening the next dialog.
     */
    private static void choose(int position) {
        AlertDialog dialog = latest();
        shadowOf(dialog).clickOnItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longPress(Main main) {
        // Long-clicking the root layout is what opens the menu in these tests.
        main.findViewById(R.id.layout).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void displayOptionsInPortraitSaveAParameterPair() throws Exception {
        ActivityController<Main> controller = StandIn.launch();
        Main main = controller.get();
        // Titles are sent first so that the pair list can show them. Positions without a title
        // appear as "Parameter n".
        main.updateScreen("{\"t0\":\"TWD\",\"t1\":\"TWS\",\"t2\":\"SOG\",\"t3\":\"COG\"}");

        longPress(main);
        // The first choice opens the display options, and the sixth of those opens the list of
        // parameter pairs.
        choose(0);
        choose(5);
        ListView pairs = latest().getListView();
        // Entry i pairs parameter i+1 with the next one, wrapping after nine. So entry 1 is t1 and
        // t2, and entry 8 is the ninth parameter with t0.
        assertEquals("TWS\nSOG", pairs.getAdapter().getItem(1));
        assertEquals("COG\nParameter 5", pairs.getAdapter().getItem(3));
        assertEquals("Parameter 9\nTWD", pairs.getAdapter().getItem(8));
        choose(2);

        // Choosing pair entry 2 is expected to store 32, which the recreated activity reads to
        // show viewTwo.
        assertEquals(32, settings().getInt("configuration", 0));
        // Read again from the controller because the choice recreates the activity, so main's
        // views are no longer the ones on screen.
        Main recreated = controller.get();
        ViewTwoParameters viewTwo = recreated.findViewById(R.id.viewTwo);
        assertEquals(View.VISIBLE, viewTwo.getVisibility());
        assertEquals(View.GONE, recreated.findViewById(R.id.viewFour).getVisibility());
        // Only t2 and t3 are sent, since entry 2 pairs the third and fourth parameters.
        recreated.updateScreen("{\"t2\":\"SOG\",\"t3\":\"COG\"}");
        assertEquals("SOG", viewTwo.parameter1.title);
        assertEquals("COG", viewTwo.parameter2.title);
    }

    @Test
    @Config(qualifiers = "land")
    public void displayOptionsInLandscapeChooseCompassAndGraph() {
        ActivityController<Main> controller = StandIn.launch();

        longPress(controller.get());
        choose(0);
        // The landscape option list differs from portrait. Its entry 2 is stored as 2, the value
        // the start test uses for compass and graph.
        assertEquals("Compass and Graph", latest().getListView().getAdapter().getItem(2));
        choose(2);

        assertEquals(2, settings().getInt("configuration", 0));
        Main recreated = controller.get();
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.viewCompass).getVisibility());
        assertEquals(View.VISIBLE, recreated.findViewById(R.id.viewGraph).getVisibility());
        assertEquals(View.GONE, recreated.findViewById(R.id.viewFour).getVisibility());
    }

    @Test
    public void connectionUrlIsSetAndReset() throws Exception {
        try (StandIn server = new StandIn()) {
            // Saved as the starting URL so that the input dialog's prefilled text can be checked
            // against it.
            String unreachable = "127.0.0.1:" + StandIn.freePort();
            settings().edit().putString("url", unreachable).commit();
            Main main = StandIn.launch().get();

            longPress(main);
            assertEquals("Set connection URL", latest().getListView().getAdapter().getItem(1));
            choose(1);
            AlertDialog input = latest();
            // The dialog's custom view is the EditText built by DialogInputText.
            EditText field = (EditText) shadowOf(input).getView();
            assertEquals(unreachable, field.getText().toString());
            field.setText(server.url());
            // OK calls Callback with the field's text. The test expects this to write the ip file
            // and connect to the new URL.
            input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertTrue(appFile("ip").exists());
            waitFor("data from the new URL", () -> "TWD".equals(main.parameters[0].title));
            assertEquals(server.url(), main.url);

            longPress(main);
            assertEquals("Reset connection URL", latest().getListView().getAdapter().getItem(1));
            choose(1);
            // The ip file has to go, because getSavedUrl and startDiscovery prefer it over
            // settings. Without it, startup falls back to discovery.
            assertFalse(appFile("ip").exists());
            assertEquals("Searching for server", main.alert.getText().toString());
        }
    }

    @Test
    public void lockScreenStopsTheMenuAndHoldsAfterARestart() {
        Main main = StandIn.launch().get();

        longPress(main);
        AlertDialog menu = latest();
        // Entry 2 of the main menu locks the screen.
        choose(2);

        assertTrue(appFile("lock").exists());
        AlertDialog alert = latest();
        // The lock leaves a showing alert in place of the menu. Later long presses open no new
        // dialog, so latest() stays the same object.
        assertTrue(alert != menu && alert.isShowing());
        longPress(main);
        assertTrue(latest() == alert);

        // A new activity still finds the lock file, so the menu stays blocked after a restart.
        Main restarted = StandIn.launch().get();
        longPress(restarted);
        assertTrue(latest() == alert);
    }

    @Test
    public void firstStartOpensTheIntroUnlessADemoFileIsThere() throws Exception {
        // With no demo file present, the first start is expected to open Splash with info.html.
        Main main = StandIn.launch().get();
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(Splash.class.getName(), intro.getComponent().getClassName());
        assertEquals("info.html", intro.getStringExtra("file"));

        Splash splash = Robolectric.buildActivity(Splash.class, intro).setup().get();
        WebView page = (WebView) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/info.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset shows that info.html is packaged, not only that the WebView was given
        // its URL.
        splash.getAssets().open("info.html").close();

        appFile("demo").createNewFile();
        // With a demo file present, no intro activity is started.
        Main withDemo = StandIn.launch().get();
        assertNull(shadowOf(withDemo).getNextStartedActivity());
    }

    @Test
    public void onAnInkBookAClickShowsNavigationAndPauseCloses() {
        // Only the manufacturer name changes. The checks expect Main to hide the bars without the
        // sticky flag, show them on a click, recreate on saveConfiguration and finish on pause.
        ShadowBuild.setManufacturer("InkBook");
        // A saved URL makes startup connect rather than search.
        settings().edit().putString("url", "127.0.0.1:1").commit();
        ActivityController<Main> controller = StandIn.launch();
        Main main = controller.get();
        View decor = main.getWindow().getDecorView();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

        main.findViewById(R.id.layout).performClick();
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());

        // The next two checks expect saveConfiguration to recreate the activity rather than finish
        // it.
        main.saveConfiguration(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        Main recreated = controller.get();
        assertTrue(recreated != main);

        // On this device, pausing is expected to finish the activity.
        controller.pause();
        assertTrue(recreated.isFinishing());
    }
}
