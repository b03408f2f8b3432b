package net.ralrevo.displaylibrary;

import java.util.Locale;

/**
 * Numbers with a fixed count of decimals, always with '.', so printed tables read back anywhere.
 */
public class Formatter {

	public String formatDouble0(double value) {
		return String.format(Locale.US, "%.0f", value);
	}

	public String formatDouble4(double value) {
		return String.format(Locale.US, "%.4f", value);
	}
}
