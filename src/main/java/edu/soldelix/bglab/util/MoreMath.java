/*
 * Static numeric helpers: probability range checks, log-factorial, base-2 log ratios, random
 * draws, sign, and a readable figure for the heap in use. areProbabilities checks each value with
 * isProbability and also requires the sum to lie within the tolerance of 1. The one-argument forms
 * pass a tolerance of 0. LOG_2 converts natural logs to base 2 for logLikelihood.
 */
package edu.soldelix.bglab.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class MoreMath {

	public static final double LOG_2 = Math.log(2);

	public static boolean areProbabilities(double[] values) {
		return areProbabilities(values, 0);
	}

	public static boolean areProbabilities(double[] values,
			double TOLERANCE) {
		double sum = 0;
		for (int i = 0; i < values.length; i++) {
			if (!isProbability(values[i]))
				return false;
			sum += values[i];
		}
		return Math.abs(sum - 1) <= TOLERANCE;
	}

	public static String getUsedMemory() {
		long bytes = Runtime.getRuntime().totalMemory()
				- Runtime.getRuntime().freeMemory();
		DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
		format.setMaximumFractionDigits(1);
		// The thresholds are strict, so exactly 1024 bytes prints "1024B" and 1536 prints "1.5K".
		// The format uses the default locale.
		if (bytes > 1024 * 1024 * 1024)
			return format.format((double) bytes / (1024 * 1024 * 1024)) + "G";
		else if (bytes > 1024 * 1024)
			return format.format((double) bytes / (1024 * 1024)) + "M";
		else if (bytes > 1024)
			return format.format((double) bytes / (1024)) + "K";
		else
			return bytes + "B";
	}

	public static boolean isProbability(double value) {
		return isProbability(value, 0);
	}

	public static boolean isProbability(double value,
			double TOLERANCE) {
		return (value >= -TOLERANCE && value <= 1 + TOLERANCE);
	}

	public static double logFactorial(int n) {
		int MIN_STIRLING = 100;
		double result = 0.0;
		// Below 100 the logs are summed exactly, and n of 0 or 1 gives 0. From 100 upward,
		// Stirling's series with a 1/(12n) term is used.
		if (n < MIN_STIRLING) {
			for (int i = 2; i <= n; i++) {
				result += Math.log(i);
			}
		} else {
			result = (n + .5) * Math.log(n) - n + Math.log(Math.sqrt(2 * Math.PI))
					+ 1.0 / (12 * n);
		}
		return result;
	}

	/**
	 * Returns the logarithm (base 2) of observed / average.
	 */
	public static double logLikelihood(double average, double observed) {
		return Math.log(observed / average) / LOG_2;
	}

	public static boolean randomBool(double p) {
		return (Math.random() < p);
	}

	public static int randomInt(int min, int max) {
		// max is not reached, so min 2 and max 5 give 2, 3 or 4.
		return (int) (min + (max - min) * Math.random());
	}

	public static double sign(double value) {
		if (value < 0)
			return -1;
		else if (value > 0)
			return 1;
		else
			return 0;
	}

}
