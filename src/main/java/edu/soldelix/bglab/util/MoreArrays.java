/*
 * Static array helpers: summing, growing and resizing copies, merging sorted arrays, dropping
 * repeats, shuffling, converting between String, Integer and int forms, and reading tab-separated
 * key/value lines. Methods that return arrays build new ones, except removeDuplicates on an empty
 * input, which returns the input itself. shuffle, merge and sortAndRemoveDuplicates change arrays
 * passed in. The Object[] variants create their results by reflection with the input's runtime
 * component type, so a String[] input yields a real String[]. sortAndRemoveDuplicates sorts first
 * because removeDuplicates only drops adjacent repeats.
 */
package edu.soldelix.bglab.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;

public class MoreArrays {

	public static double computeSum(double d[]) {
		double sum = 0;
		for (double val : d) {
			sum += val;
		}
		return sum;
	}

	public static int computeSum(int i[]) {
		int sum = 0;
		for (int val : i) {
			sum += val;
		}
		return sum;
	}

	public static int[] doubleLengthOf(int[] array) {
		// The copy fills the front half and the rest stays 0, so {1,2} becomes {1,2,0,0}.
		int[] result = new int[2 * array.length];
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	public static Object[] doubleLengthOf(Object[] array) {
		// Reflection keeps the runtime element type, and the new second half is null.
		Object[] result = (Object[]) java.lang.reflect.Array.newInstance(
				array.getClass().getComponentType(), 2 * array.length);
		for (int i = 0; i < array.length; i++) {
			result[i] = array[i];
		}
		return result;
	}

	/**
	 * Keeps lines whose text before the first tab equals key, ignoring case, and returns what
	 * follows that tab, so "Chr\t12" with key "chr" yields "12". Lines without a tab are skipped.
	 */
	public static String[] filterByKey(String lines[], String key) {
		List<String> result = new ArrayList<String>(lines.length);
		for (String element : lines) {
			int idx = element.indexOf("\t");
			if (idx >= 0 && key.equalsIgnoreCase(element.substring(0, idx))) {
				result.add(element.substring(idx + 1));
			}
		}
		// When nothing matches, a NoSuchElementException is thrown, so a returned array is never
		// empty.
		if (result.size() == 0) {
			throw new NoSuchElementException(key + " was not found.");
		}
		String[] output = new String[result.size()];
		result.toArray(output);
		return output;
	}

	public static String intArrayToString(int[] array) {
		// Produces text such as "{1, 2, 3}", and an empty array gives "{}".
		String s = "{";
		if (array.length > 0)
			s += array[0];
		for (int i = 1; i < array.length; i++)
			s += ", " + array[i];
		s += "}";
		return s;
	}

	public static int[] integersToInts(Integer[] input) {
		int result[] = new int[input.length];
		for (int i = 0; i < result.length; i++) {
			// Unboxing a null element throws NullPointerException.
			result[i] = input[i].intValue();
		}
		return result;
	}

	/**
	 * Expects both sources in ascending order. When the heads are equal, one copy is written and
	 * both indices advance, so {1,3} and {3,4} give 1,3,4. Copying stops once destn is full, and
	 * slots of destn beyond the merged count are left unchanged.
	 */
	public static <T extends Comparable<T>> void merge(Object[] destn, T[] src1, T[] src2) {
		int index1 = 0;
		int index2 = 0;
		int d = 0;
		while (d < destn.length && index1 < src1.length && index2 < src2.length) {
			if (src1[index1].compareTo(src2[index2]) == 0) {
				destn[d++] = src1[index1++];
				index2++;
			} else if (src1[index1].compareTo(src2[index2]) < 0) {
				destn[d++] = src1[index1++];
			} else {
				destn[d++] = src2[index2++];
			}
		}
		while (d < destn.length && index1 < src1.length) {
			destn[d++] = src1[index1++];
		}
		while (d < destn.length && index2 < src2.length) {
			destn[d++] = src2[index2++];
		}
	}

	public static int[] mergeSortedArrays(int[] a1, int[] a2) {
		int[] result = new int[a1.length + a2.length];
		int i1 = 0, i2 = 0, ridx = 0;
		while (i1 < a1.length && i2 < a2.length) {
			// Uses the same rule as merge: a value present in both arrays is written once.
			if (a1[i1] < a2[i2]) {
				result[ridx++] = a1[i1++];
			} else if (a1[i1] == a2[i2]) {
				result[ridx++] = a1[i1++];
				i2++;
			} else {
				result[ridx++] = a2[i2++];
			}
		}
		while (i1 < a1.length) {
			result[ridx++] = a1[i1++];
		}
		while (i2 < a2.length) {
			result[ridx++] = a2[i2++];
		}
		// The result is sized for the worst case and then trimmed to the count written, so {1,2,5}
		// and {2,3} give {1,2,3,5}, trimmed from length 5 to 4.
		if (result.length != ridx) {
			int[] out = new int[ridx];
			System.arraycopy(result, 0, out, 0, out.length);
			result = out;
		}
		return result;
	}

	/**
	 * Returns an array of count distinct ints, each of which is >= min
	 * and <= max but is otherwise random.
	 */
	public static int[] randomIntArray(int min, int max, int count) {
		// The set rejects repeats, so drawing continues until count distinct values exist. Their
		// order follows HashSet iteration, not value.
		HashSet<Integer> result = new HashSet<Integer>(2 * count);
		while (result.size() < count) {
			result.add(min + (int) ((max - min + 1) * Math.random()));
		}
		return MoreArrays.integersToInts(result.toArray(new Integer[0]));
	}

	/**
	 * Removes consecutive duplicate entries; a sorted input yields an array
	 * with no duplicate entries.
	 */
	public static int[] removeDuplicates(int[] array) {
		if (array.length == 0)
			return array;
		int[] temp = new int[array.length];
		temp[0] = array[0];
		int nextEmpty = 1;
		for (int j = 1; j < array.length; j++) {
			// Each value is compared with the last value kept, so {1,1,2,1} gives {1,2,1}.
			if (temp[nextEmpty - 1] != array[j]) {
				temp[nextEmpty++] = array[j];
			}
		}
		int[] result = new int[nextEmpty];
		System.arraycopy(temp, 0, result, 0, result.length);
		return result;
	}

	public static Object[] removeDuplicates(Object[] array) {
		if (array.length == 0)
			return array;
		Object[] temp = (Object[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(),
				array.length);
		temp[0] = array[0];
		int nextEmpty = 1;
		for (int j = 1; j < array.length; j++) {
			if (!temp[nextEmpty - 1].equals(array[j])) {
				temp[nextEmpty++] = array[j];
			}
		}
		Object[] result = (Object[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(),
				nextEmpty);
		System.arraycopy(temp, 0, result, 0, result.length);
		return result;
	}

	public static double[] resize(double[] array, int newLength) {
		double temp[] = new double[newLength];
		// Copies the shorter of the two lengths, so resize({1,2,3}, 2) gives {1,2}, and growing
		// pads with 0.
		int length = Math.min(array.length, newLength);
		for (int j = 0; j < length && j < newLength; j++) {
			temp[j] = array[j];
		}
		return temp;
	}

	public static int[] resize(int array[], int newLength) {
		int temp[] = new int[newLength];
		int length = Math.min(array.length, newLength);
		for (int j = 0; j < length && j < newLength; j++) {
			temp[j] = array[j];
		}
		return temp;
	}

	public static Object[] resize(Object array[], int newLength) {
		Object temp[] = (Object[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), newLength);
		int length = Math.min(array.length, newLength);
		for (int j = 0; j < length && j < newLength; j++) {
			temp[j] = array[j];
		}
		return temp;
	}

	public static void shuffle(int arr[]) {
		// Swaps each position i with a random index in [i, length-1]. i itself can be chosen, so
		// an element may stay in place.
		for (int i = 0; i < arr.length; i++) {
			swap(arr, i, i + (int) (Math.random() * (arr.length - i)));
		}
	}

	public static void shuffle(Object arr[]) {
		for (int i = 0; i < arr.length; i++) {
			swap(arr, i, i + (int) (Math.random() * (arr.length - i)));
		}
	}

	public static Object[] sortAndRemoveDuplicates(Object[] input) {
		// Sorts the caller's array in place, so the elements must be mutually Comparable.
		Arrays.sort(input);
		return MoreArrays.removeDuplicates(input);
	}

	public static Integer[] stringsToIntegers(String lines[]) {
		List<Integer> ints = new ArrayList<Integer>(lines.length);
		for (String element : lines) {
			try {
				// Entries that do not parse are dropped. valueOf does not trim, so {"4", "x", "
				// 5"} gives {4}.
				ints.add(Integer.valueOf(element));
			} catch (NumberFormatException e) {

			}
		}
		return ints.toArray(new Integer[0]);
	}

	private static void swap(int[] arr, int i, int j) {
		int temp = arr[j];
		arr[j] = arr[i];
		arr[i] = temp;
	}

	private static void swap(Object[] arr, int i, int j) {
		Object temp = arr[j];
		arr[j] = arr[i];
		arr[i] = temp;
	}

	/**
	 * Turns an array of tab-separated strings formatted like
	 * 
	 * key[TAB]value
	 * 
	 * into a hashtable with trimmed, upper-cased keys and values
	 * 
	 * KEY => VALUE
	 */
	public static Hashtable<String, String> toHashtable(String[] lines) {
		// Keys and values are trimmed and upper-cased. A repeated key keeps the last value, and
		// fields after the second tab are ignored.
		Hashtable<String, String> result = new Hashtable<String, String>(lines.length * 2);
		for (String element : lines) {
			String fields[] = element.split("\t");
			result.put(fields[0].trim().toUpperCase(), fields[1].trim().toUpperCase());
		}
		return result;
	}
}
