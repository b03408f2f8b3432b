/*
 * Checks the speed and course series through GraphDataSpeed and GraphDataCourse, without a device.
 * It covers how samples are kept one per step, where base and scale land for given values, how a
 * JSON data message is read, and how a Bundle carries a series into another instance.
 */
package net.ralrevo.displaylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GraphDataTest {

    /**
     * A fixed start time, so every sample time is exact.
     */
    private static final long T0 = 1700000000000L;

    /**
     * Copies the list into an array so that assertArrayEquals can compare it.
     */
    private static float[] values(GraphData g) {
        float[] v = new float[g.list.size()];
        for (int i = 0; i < v.length; i++) v[i] = g.list.get(i);
        return v;
    }

    @Test
    public void samplesAreKeptOneAStep() {
        GraphDataSpeed g = new GraphDataSpeed(1);
        g.length = 5;
        g.Add(T0, 1);
        assertTrue(g.list.isEmpty());
        g.Add(T0 + 3000, 2);
        g.Add(T0 + 4000, 3);
        // within the same step the newest value is replaced
        g.Add(T0 + 4300, 4);
        // Newest first: 2 came at 3 s, and 3 at 4 s was replaced by 4 at 4.3 s, which falls in the
        // same 1 s step.
        assertArrayEquals(new float[] {4, 2}, values(g), 0);
        for (int s = 5; s <= 10; s++) {
            g.Add(T0 + s * 1000L, s);
        }
        // Six more whole-second samples would exceed the length of 5, so the list keeps five and
        // last holds the newest value, 10.
        assertEquals(5, g.list.size());
        assertEquals(10, g.last, 0);
    }

    @Test
    public void courseAroundNorthAveragesToNorth() {
        GraphDataCourse g = new GraphDataCourse(1);
        // The values alternate between 350 and 10, ten degrees either side of north.
        g.Add(T0, 350);
        for (int s = 3; s < 23; s++) {
            g.Add(T0 + s * 1000L, s % 2 == 0 ? 350 : 10);
        }
        // getShift measures the turn across 0/360, so a base near 360 and one near 0 both pass,
        // where a plain mean of 350 and 10 would give 180.
        assertTrue("base " + g.base, Math.abs(Formulas.getShift(0, g.base)) < 5);
        assertTrue("scale " + g.scale, g.scale > 0 && g.scale < 20);
        g.MakePath();
        assertFalse(g.path.isEmpty());
    }

    @Test
    public void speedBaseIsTheMeanOfTheSamples() {
        GraphDataSpeed g = new GraphDataSpeed(1);
        g.Add(T0, 5);
        // Their mean is 48 / 8 = 6. The first sample, at T0, is kept out of the list as in the
        // first test.
        float[] samples = {5, 6, 7, 6, 5, 6, 7, 6};
        for (int s = 0; s < samples.length; s++) {
            g.Add(T0 + (s + 3) * 1000L, samples[s]);
        }
        assertEquals(6, g.base, 0.001f);
        assertTrue("scale " + g.scale, g.scale > 0 && g.scale <= 1);
    }

    @Test
    public void setObjectReadsADataMessage() throws Exception {
        GraphDataCourse g = new GraphDataCourse(1.2f);
        // The assertions read key 0 as the time, 1 as the length, 2 as the step, 3 as the base, 4
        // as the scale and 6 as the empty flag, with d holding the values.
        g.setObject(new JSONObject("{\"0\":" + T0 + ",\"1\":120,\"2\":12,\"3\":75,\"4\":4,\"5\":77,\"6\":false,\"d\":[77,76,75]}"));

        assertEquals(T0, g.time);
        assertEquals(120, g.length);
        assertEquals(12, g.step, 0);
        assertEquals(75, g.base, 0);
        assertEquals(4, g.scale, 0);
        assertFalse(g.isEmpty);
        assertArrayEquals(new float[] {77, 76, 75}, values(g), 0);
    }

    @Test
    public void sharableBundleGivesTheSeriesBack() {
        GraphDataSpeed g = new GraphDataSpeed(1);
        g.Add(T0, 5);
        // With a step of 1 s, 5.04 at 3 s and 6.26 at 4 s become the two kept samples.
        g.Add(T0 + 3000, 5.04f);
        g.Add(T0 + 4000, 6.26f);

        Bundle bundle = g.getSharableBundle();
        GraphDataSpeed copy = new GraphDataSpeed(12);
        copy.setSharableBundle(bundle);

        // The copy gets them at one decimal, 6.26 as 6.3 and 5.04 as 5.0. It also takes the
        // source's step of 1 in place of the 12 it was built with.
        assertArrayEquals(new float[] {6.3f, 5.0f}, values(copy), 0.0001f);
        assertEquals(g.time, copy.time);
        assertEquals(1, copy.step, 0);
        assertEquals(g.base, copy.base, 0);
        assertEquals(g.scale, copy.scale, 0);
        assertFalse(copy.isEmpty);
    }
}
