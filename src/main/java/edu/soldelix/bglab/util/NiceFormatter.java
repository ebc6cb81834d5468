/*
 * Formats doubles for display with at most three decimals, no grouping, and NaN/INF labels, all
 * set once in the static block on the shared DF. normalizeLength right-pads text with spaces to a
 * width and leaves longer text as it is.
 */
package edu.soldelix.bglab.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class NiceFormatter {

	private static final DecimalFormat DF = (DecimalFormat) NumberFormat
			.getInstance();
	private static final DecimalFormat DFE = new DecimalFormat("0.00E0");

	public static final int NUM_DECIMALS = 3;

	static {
		NiceFormatter.DF.setMaximumFractionDigits(NUM_DECIMALS);
		NiceFormatter.DF.setGroupingUsed(false);
		DecimalFormatSymbols symbols = NiceFormatter.DF
				.getDecimalFormatSymbols();
		symbols.setNaN("NaN");
		symbols.setInfinity("INF");
		NiceFormatter.DF.setDecimalFormatSymbols(symbols);
	}

	public static String format(double value) {
		String s = NiceFormatter.DF.format(value);
		// A nonzero value that rounds to zero, such as 0.0004 or -0.0004, falls back to scientific
		// form, for example 4.00E-4.
		if ((s.equals("0") || s.equals("-0")) && value != 0) {
			s = NiceFormatter.DFE.format(value);
		}
		return s;
	}

	public static String normalizeLength(String s, int length) {
		String space = "";
		for (int i = 0; s.length() + i < length; i++) {
			space += " ";
		}
		return s + space;
	}

}
