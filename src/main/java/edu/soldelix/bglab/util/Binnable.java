package edu.soldelix.bglab.util;

/**
 * Single number by which a Histogram or the mean and SD helpers bin or average an object.
 */
public interface Binnable {
	/**
	 * Each individual bin is intended to contain many instances of an object.
	 * Detecting those many objects really means determining when an
	 * object is different in some characteristic, like size, weight, age,
	 * height, etc. getValue should return that number. A Histogram will then take
	 * a large number of Objects and places them in "bins" according to these
	 * values
	 * @see Histogram
	 * @return a double representing the value of this object
	 */
	double getValue();
}
