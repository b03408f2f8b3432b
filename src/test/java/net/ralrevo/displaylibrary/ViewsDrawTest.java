/*
 * Drawing tests for the display views, run under Robolectric with native graphics so that canvas
 * calls really change pixels. Each view's private drawing thread is pulled out by reflection and
 * asked to draw onto a bitmap, and drawChanges compares that bitmap with the one before it. Each
 * test feeds one view a piece of data at a time, so a failure names the part that drew nothing.
 * The last test gives the thread a proxy SurfaceHolder and checks that update posts the locked
 * canvas when a parameter has a null title.
 */
package net.ralrevo.displaylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Each view's drawing thread draws one frame on a bitmap, as it does on its surface; every piece
 * of data given to the view must change the frame.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsDrawTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The last frame drawn, which drawChanges compares against. JUnit makes a new instance for
     * each test, so each test starts with null, and tests that move to another view set it back to
     * null so that view's first frame always passes.
     */
    private Bitmap previous;

    /** The view's own drawing thread, which Robolectric never gives a surface. */
    private static ViewThread threadOf(View view) throws Exception {
        // getDeclaredField looks only at the view's own class, so each view must declare a field
        // named thread itself or this throws NoSuchFieldException.
        Field field = view.getClass().getDeclaredField("thread");
        // Lets the test read the field whatever its access modifier.
        field.setAccessible(true);
        return (ViewThread) field.get(view);
    }

    /** Draws a frame and tells whether it differs from the view's previous frame. */
    private void drawChanges(View view, String what) throws Exception {
        // A new bitmap each time, so previous keeps the old pixels to compare with.
        Bitmap frame = Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888);
        threadOf(view).draw(new Canvas(frame));
        // sameAs compares the size, config and pixels, so any changed pixel counts as a change.
        boolean changed = previous == null || !frame.sameAs(previous);
        previous = frame;
        assertTrue(what + " did not show", changed);
    }

    private static Parameter parameter(String title, String value) {
        Parameter parameter = new Parameter();
        parameter.title = title;
        parameter.value = value;
        // number is given the same text as value, so big-number drawing has something to show.
        parameter.number = value;
        GraphDataSpeed graph = new GraphDataSpeed(1);
        // Twenty samples: s = 0 sits at the fixed base time, s = 1 at base + 3000 ms, then one
        // second apart (s = 2 at +4000), with values cycling 5, 6, 7, 8.
        for (int s = 0; s < 20; s++) {
            graph.Add(1700000000000L + (s == 0 ? 0 : (s + 2) * 1000L), 5 + (s % 4));
        }
        // Called once, after all samples are added.
        graph.MakePath();
        parameter.graph = graph;
        return parameter;
    }

    @Test
    public void compassDrawsEachOfItsParts() throws Exception {
        ViewCompass compass = new ViewCompass(context, null);
        drawChanges(compass, "the dial");
        compass.course = 40;
        drawChanges(compass, "the course");
        compass.courseStable = true;
        compass.courseMid = 10;
        compass.courseGreenScale = 20;
        compass.courseRedScale = 15;
        drawChanges(compass, "the course shift arcs");
        compass.leftMarkBearing = 20;
        compass.rightMarkBearing = 70;
        drawChanges(compass, "the marks");
        compass.markLayline = 60;
        compass.courseLayline = -40;
        drawChanges(compass, "the laylines");
        compass.windAngle = 42;
        drawChanges(compass, "the tack lines");
        compass.trueWind.direction = 80;
        compass.trueWind.speed = 5;
        drawChanges(compass, "the true wind");
        compass.windMid = 5;
        compass.windGreenScale = 10;
        compass.windRedScale = 12;
        drawChanges(compass, "the wind band");
        // Tab-separated table: the header row gives TWS columns 6 and 12, and each later row gives
        // a TWA (40, 90, 150) with one value per TWS.
        compass.setPolar(new Polar("TWA\\TWS\t6\t12\n40\t4\t6\n90\t6\t8\n150\t5\t7"));
        drawChanges(compass, "the polar curve");
        compass.parameter = parameter("TWD", "75");
        drawChanges(compass, "the parameter and its graph band");
        compass.showStart = true;
        compass.titleStartCenter = "START";
        compass.valueStartCenter = "0:30";
        drawChanges(compass, "the start panel");
        // The start panel is turned off before the line panel is turned on, so this frame shows
        // the line panel.
        compass.showStart = false;
        compass.showLine = true;
        compass.showExtras = true;
        compass.favoriteValue = "PIN";
        compass.valueTop = "80m";
        drawChanges(compass, "the line panel");
    }

    @Test
    public void parameterViewsDrawTheirParameters() throws Exception {
        ViewFourParameters four = new ViewFourParameters(context, null);
        drawChanges(four, "the empty boxes");
        four.parameter1 = parameter("TWS", "12.1");
        four.parameter4 = parameter("SOG", "6.4");
        drawChanges(four, "four parameters");
        four.bignumbers = true;
        four.parameter1.number = "8";
        drawChanges(four, "four parameters' big numbers");

        // A new view, so its first frame is not compared with the last view's frame.
        previous = null;
        ViewTwoParameters two = new ViewTwoParameters(context, null);
        drawChanges(two, "the empty boxes");
        two.parameter2 = parameter("COG", "31");
        drawChanges(two, "two parameters");

        previous = null;
        ViewOneParameter one = new ViewOneParameter(context, null);
        drawChanges(one, "the empty box");
        one.parameter = parameter("DEPTH", "12.5");
        drawChanges(one, "one parameter");
    }

    @Test
    public void graphViewDrawsItsSeriesAndShift() throws Exception {
        ViewGraph graph = new ViewGraph(context, null);
        drawChanges(graph, "the empty graph");
        graph.title = "TWD shift";
        // Only the graph of the built parameter is used.
        graph.graph = parameter("", "").graph;
        drawChanges(graph, "the series");
        graph.extra = parameter("", "").graph;
        drawChanges(graph, "the extra series");
    }

    @Test
    public void aFrameThatFailsToDrawStillReleasesTheSurface() throws Exception {
        ViewFourParameters four = new ViewFourParameters(context, null);
        // A null title is the input under test here.
        four.parameter1 = parameter(null, "12.1");
        ViewThread thread = threadOf(four);
        // isValid is overridden to return true, so the thread treats this surface as usable.
        Surface surface = new Surface(new SurfaceTexture(false)) {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888));
        List<Object> posted = new ArrayList<>();
        // Only the three calls the thread makes are answered. Every other boolean method gets
        // false, because returning null where a primitive boolean is expected would throw on
        // unboxing.
        thread.mSurfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSurface": return surface;
                        case "lockCanvas": return canvas;
                        // Records every canvas handed back, so the assert can count posts.
                        case "unlockCanvasAndPost": posted.add(args[0]); return null;
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        thread.setRunning(true);
        // update is called directly on the test thread instead of starting the thread, so exactly
        // one frame is attempted.
        thread.update();
        assertEquals("the locked canvas is posted", 1, posted.size());
    }
}
