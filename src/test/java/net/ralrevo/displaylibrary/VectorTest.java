/*
 * Checks that Vector wraps its angle into one turn (-725 gives 355) and turns a negative speed
 * positive by adding 180 degrees.
 */
package net.ralrevo.displaylibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VectorTest {

    @Test
    public void angleStaysInACircleAndANegativeSpeedTurnsItAround() {
        assertEquals(355, new Vector(-725, 3).angle, 0.001f);

        Vector reversed = new Vector(10, -5);
        assertEquals(190, reversed.angle, 0.001f);
        assertEquals(5, reversed.speed, 0.001f);
    }
}
