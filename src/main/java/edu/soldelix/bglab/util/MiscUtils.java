package edu.soldelix.bglab.util;

import java.util.Comparator;

/**
 * Small helpers shared by the loaders and the web driver.
 */
public class MiscUtils {

	/** Orders strings ignoring case. */
	public static final Comparator<String> caseInsensitiveStringComparator = String.CASE_INSENSITIVE_ORDER;

	/**
	 * @param separator
	 * @param parts
	 * @return the parts with the separator between each two
	 */
	public static String join(String separator, String[] parts) {
		return String.join(separator, parts);
	}

	/**
	 * @return the JVM's used, free, total and maximum memory in MB
	 */
	public static String getMemorySummary() {
		Runtime rt = Runtime.getRuntime();
		long mb = 1024 * 1024;
		return "used " + (rt.totalMemory() - rt.freeMemory()) / mb + " MB, free " + rt.freeMemory() / mb
				+ " MB, total " + rt.totalMemory() / mb + " MB, max " + rt.maxMemory() / mb + " MB";
	}
}
