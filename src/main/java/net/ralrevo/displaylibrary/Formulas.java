package net.ralrevo.displaylibrary;

/**
 * Angle helpers. Angles are in degrees.
 */
public class Formulas {

	public static float sin(float degree) {
		return (float) Math.sin(Math.toRadians(degree));
	}

	public static float cos(float degree) {
		return (float) Math.cos(Math.toRadians(degree));
	}

	/**
	 * Brings an angle into 0..360, e.g. -10 gives 350 and 370 gives 10.
	 */
	public static float angleToDirection(float angle) {
		float a = angle % 360;
		if (a < 0) a += 360;
		return a;
	}

	/**
	 * The signed smallest turn from one direction to another, in -180..180, e.g. from 350 to 10
	 * gives 20.
	 */
	public static float getShift(float from, float to) {
		float shift = (to - from) % 360;
		if (shift > 180) shift -= 360;
		if (shift < -180) shift += 360;
		return shift;
	}
}
