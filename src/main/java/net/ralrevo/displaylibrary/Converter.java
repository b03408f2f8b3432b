package net.ralrevo.displaylibrary;

public class Converter {

	// One knot is one nautical mile (1852 m) an hour.
	public static float speedKN2MS(float knots) {
		return knots * 1852f / 3600f;
	}

	public static float speedMS2KN(float metersPerSecond) {
		return metersPerSecond * 3600f / 1852f;
	}

	public static int stringToInt(String s) {
		return Integer.parseInt(s.trim());
	}

	public static float stringToFloat(String s) {
		return Float.parseFloat(s.trim());
	}
}
