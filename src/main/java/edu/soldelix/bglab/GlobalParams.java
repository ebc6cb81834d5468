package edu.soldelix.bglab;

import java.io.File;
import java.net.URL;

/**
 * Locations of the data set: root/data/{params,genomes,geneLists,motifLists,objs}/. Every path
 * ends in "/" so that callers can join file names by concatenation. The root defaults to the
 * working directory.
 */
public class GlobalParams {

	private static String root = dirOf(null);

	private static String dirOf(String path) {
		String dir = new File(path == null ? "" : path).getAbsolutePath();
		return dir.endsWith("/") ? dir : dir + "/";
	}

	/**
	 * @return the root of the data layout, ending in "/"
	 */
	public static String root() {
		return root;
	}

	/**
	 * Moves the root; null means the working directory.
	 * 
	 * @param newRoot
	 */
	public static void setRoot(String newRoot) {
		root = dirOf(newRoot);
	}

	/**
	 * @return root/data/params/
	 */
	public static String paramFileRoot() {
		return root + "data/params/";
	}

	/**
	 * @return root/data/genomes/
	 */
	public static String seqFileRoot() {
		return root + "data/genomes/";
	}

	/**
	 * @return root/data/geneLists/
	 */
	public static String geneFileRoot() {
		return root + "data/geneLists/";
	}

	/**
	 * @return root/data/motifLists/
	 */
	public static String motifFileRoot() {
		return root + "data/motifLists/";
	}

	/**
	 * @return root/data/objs/
	 */
	public static String objFileRoot() {
		return root + "data/objs/";
	}

	/**
	 * @return the log4j configuration shipped as a class path resource
	 */
	public static URL log4jProps() {
		return GlobalParams.class.getResource("/log4j.properties");
	}
}
