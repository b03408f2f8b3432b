/*
 * Checks which display views Main shows at start. In portrait with no saved configuration, only
 * viewFour is visible. In landscape with configuration 2, the compass and graph are shown side by
 * side. stopConnections resets the launched activities after each test.
 */
package net.ralrevo.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {

    @After
    public void stopConnections() {
        StandIn.stopAll();
    }

    @Test
    public void portraitWithoutSavedConfigurationShowsTheFirstScreenAlone() {
        Main main = StandIn.launch().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.viewFour).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.viewCompass).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.viewGraph).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.viewTwo).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.viewParam).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeWithCompassAndGraphUsesTheWideLayout() {
        // Stored before launch so that the activity finds it when it is created. The test pairs
        // the value 2 with compass and graph.
        StandIn.settings().edit().putInt("configuration", 2).commit();

        Main main = StandIn.launch().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.viewCompass).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewGraph).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.viewFour).getVisibility());
        // the wide layout: compass and graph side by side
        assertEquals(main.findViewById(R.id.viewCompass).getRight(), main.findViewById(R.id.viewGraph).getLeft());
        // A positive left edge rules out the case where both edges are 0 because nothing was laid
        // out.
        assertTrue(main.findViewById(R.id.viewGraph).getLeft() > 0);
    }
}
