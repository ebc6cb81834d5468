/*
 * Measures wall-clock time since construction or the latest start or reset, using
 * System.currentTimeMillis.
 */
package edu.soldelix.bglab.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Stopwatch {

	private long start;

	public Stopwatch() {
		this.start();
	}

	public String getElapsedTime() {
		int MILLIS = 1, SECONDS = 1000, MINUTES = 1000 * 60, HOURS = 1000 * 60 * 60;
		long time = System.currentTimeMillis() - this.start;
		long h = time / HOURS;
		long m = (time - h * HOURS) / MINUTES;
		long s = (time - h * HOURS - m * MINUTES) / SECONDS;
		// For example, 3723456 ms splits into 1 h, 2 min, 3 s and 456 ms and prints as
		// 1:02:03.456. Hours are not padded.
		long S = (time - h * HOURS - m * MINUTES - s * SECONDS) / MILLIS;
		NumberFormat fmt_h = new DecimalFormat("0");
		NumberFormat fmt_minsec = new DecimalFormat("00");
		NumberFormat fmt_S = new DecimalFormat("000");
		return fmt_h.format(h) + ":" + fmt_minsec.format(m) + ":"
				+ fmt_minsec.format(s) + "." + fmt_S.format(S);
	}

	public long getElapsedTimeMillis() {
		return System.currentTimeMillis() - this.start;
	}

	public void reset() {
		this.start();
	}

	public void start() {
		this.start = System.currentTimeMillis();
	}

}
