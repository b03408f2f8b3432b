/*
 * Checks Polar's speed table: interpolation between angles and wind columns, folding of angles,
 * beat and jibe angles, printing that parses back under a comma-decimal locale, and an observed
 * speed pulling the table toward it. Tables are tab-separated text in knots, with wind speeds in
 * the header row and angles down the first column, while the calls take and give m/s.
 */
package net.ralrevo.displaylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class PolarTest {

    // Knots: wind columns 6 and 12, angles 40, 90 and 150.
    private static final String TABLE = "TWA\\TWS\t6\t12\n40\t4\t6\n90\t6\t8\n150\t5\t7\n";

    /**
     * The same conversion as Converter.speedKN2MS, so the tests can state speeds in knots.
     */
    private static float ms(float knots) {
        return knots * 1852f / 3600f;
    }

    @Test
    public void speedsAreInterpolatedBetweenAnglesAndWindColumns() {
        Polar polar = new Polar(TABLE);

        assertEquals(ms(6), polar.getValue(90, ms(6)), 0.001f);
        // 65 is halfway from 40 to 90, so the 4 and 6 kn rows give 5.
        assertEquals(ms(5), polar.getValue(65, ms(6)), 0.001f);
        // 9 kn is halfway between the 6 and 12 columns, so at 90 degrees the values 6 and 8 give
        // 7.
        assertEquals(ms(7), polar.getValue(90, ms(9)), 0.001f);
        // below the first angle the first two rows are extrapolated: 40 degrees less gives 1.6 kn less
        assertEquals(ms(2.4f), polar.getValue(0, ms(6)), 0.001f);
        // angles on the other tack and past a turn fold back into 0..180
        assertEquals(polar.getValue(65, ms(6)), polar.getValue(-65, ms(6)), 0.0001f);
        // 630 minus 360 is 270, which folds back to 90.
        assertEquals(polar.getValue(90, ms(6)), polar.getValue(630, ms(6)), 0.0001f);
    }

    @Test
    public void beatAndJibeAnglesComeFromTheBestVmg() {
        // 6 kn: nothing below 45 degrees, 12 kn: nothing below 40
        Polar polar = new Polar("TWA\\TWS\t6\t12\n0\t0\t0\n39\t0\t0\n40\t0\t8\n44\t0\t8\n45\t6\t8\n180\t6\t8");

        // At 6 kn, 45 is the first row with a non-zero speed. At 12 kn, rows from 40 onward
        // already give 8.
        assertEquals(45, polar.getBeatAngle(ms(6)));
        assertEquals(40, polar.getBeatAngle(ms(12)));
        assertEquals(44, polar.getBeatAngle(ms(7.5f)));
        int jibe = polar.getJibeAngle(ms(6));
        // Only a range is checked for the jibe angle: 166 to 180.
        assertTrue("jibe " + jibe, jibe > 165 && jibe <= 180);
    }

    @Test
    public void printedTableParsesAgainWhateverTheLocale() {
        Polar polar = new Polar(TABLE);
        Locale before = Locale.getDefault();
        String printed;
        try {
            // The German locale writes decimals with a comma. Print takes a Formatter, whose
            // Locale.US keeps the dot, so the printed text parses back.
            Locale.setDefault(Locale.GERMANY);
            printed = polar.Print(new Formatter());
        } finally {
            Locale.setDefault(before);
        }
        Polar again = new Polar(printed);

        // Every 7 degrees from 0 to 175 at 9 kn, which lies between the two columns.
        for (int angle = 0; angle <= 180; angle += 7) {
            assertEquals(polar.getValue(angle, ms(9)), again.getValue(angle, ms(9)), 0.0001f);
        }
        assertEquals(polar.getBeatAngle(ms(6)), again.getBeatAngle(ms(6)));
    }

    @Test
    public void anObservedSpeedMovesTheCurveTowardIt() {
        Polar polar = new Polar(TABLE);
        float before = polar.getValue(90, ms(6));
        float far = polar.getValue(150, ms(6));

        // One observation of 7 kn at 90 degrees in 6 kn of wind, where the table says 6.
        polar.setValue(90, ms(6), ms(7));

        float after = polar.getValue(90, ms(6));
        // The value moves only part of the way toward the observation, and the 150-degree row
        // stays as it was.
        assertTrue(after > before && after < ms(7));
        assertEquals(far, polar.getValue(150, ms(6)), 0.0001f);
    }
}
