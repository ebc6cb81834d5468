/*
 * Console output helpers controlled by one static flag. print, println and printArray do nothing
 * while blockUnforcedPrints is in effect, while forcePrintln and errln always write. Non-blank
 * text printed from any thread not named main is prefixed with the thread name. The flag is a
 * plain static field shared across threads.
 */
package edu.soldelix.bglab.util;

public class Print {

	/**
	 * Starts as true, so output is allowed until blockUnforcedPrints is called.
	 */
	private static boolean allowUnforcedPrints = true;

	public static void allowUnforcedPrints() {
		Print.allowUnforcedPrints = true;
	}

	public static void blockUnforcedPrints() {
		Print.allowUnforcedPrints = false;
	}

	public static void errln(Object s) {
		if (s == null)
			return;
		String threadName = Thread.currentThread().getName();
		// A null argument prints nothing, and blank text is printed without the thread prefix.
		if (s.toString().trim().length() != 0 && !threadName.equals("main"))
			System.err.println(threadName + ": " + s);
		else
			System.err.println(s);
	}

	public static void forcePrintln() {
		System.out.println();
	}

	public static void forcePrintln(Object s) {
		System.out.println(s);
	}

	public static void print(Object s) {
		if (!Print.allowUnforcedPrints)
			return;
		if (s == null)
			return;
		String threadName = Thread.currentThread().getName();
		if (s.toString().trim().length() != 0 && !threadName.equals("main"))
			System.out.print(threadName + ": " + s);
		else
			System.out.print(s);
	}

	public static void printArray(char c[]) {
		if (!Print.allowUnforcedPrints)
			return;
		for (char element : c) {
			// Each element goes through println of the primitive, then String.valueOf, then
			// println(Object), giving one line per element.
			println(element);
		}
	}

	public static void printArray(double d[]) {
		if (!Print.allowUnforcedPrints)
			return;
		for (double element : d) {
			println(element);
		}
	}

	public static void printArray(int i[]) {
		if (!Print.allowUnforcedPrints)
			return;
		for (int element : i) {
			println(element);
		}
	}

	public static void printArray(Object o[]) {
		if (!Print.allowUnforcedPrints)
			return;
		for (Object element : o) {
			println(element);
		}
	}

	public static void println() {
		if (Print.allowUnforcedPrints)
			System.out.println();
	}

	public static void println(boolean b) {
		if (!Print.allowUnforcedPrints)
			return;
		Print.println(String.valueOf(b));
	}

	public static void println(double d) {
		if (!Print.allowUnforcedPrints)
			return;
		Print.println(String.valueOf(d));
	}

	public static void println(int i) {
		if (!Print.allowUnforcedPrints)
			return;
		Print.println(String.valueOf(i));
	}

	public static void println(Object s) {
		if (!Print.allowUnforcedPrints)
			return;
		// A null argument prints an empty line, unlike print, which prints nothing for null.
		if (s == null)
			Print.println();
		else {
			String threadName = Thread.currentThread().getName();
			if (s.toString().trim().length() != 0 && !threadName.equals("main"))
				System.out.println(threadName + ": " + s);
			else
				System.out.println(s);
		}
	}
}
