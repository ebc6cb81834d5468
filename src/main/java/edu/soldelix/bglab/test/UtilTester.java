/*
 * Numeric checks on utilities: testEnt turns the arguments into a distribution and prints it with
 * its entropy; testMoreArrays prints the merge of two sorted int arrays.
 */
package edu.soldelix.bglab.test;

import edu.soldelix.bglab.util.MoreArrays;
import edu.soldelix.bglab.util.MoreMath;
import edu.soldelix.bglab.util.Print;

public class UtilTester {

	public static void main(String[] args) {
		testEnt(args);
	}
	
	private static void testEnt(String args[]) {
		double[] probs = new double[args.length];
		double count=0;
		for (int i=0; i<probs.length; i++) {
			probs[i] = Double.parseDouble(args[i]);
			count+=probs[i];
		}
		
		// Divides each value by the total, e.g. args 1 3 give 0.25 and 0.75. If every argument is
		// 0, each becomes NaN (0/0).
		for (int i=0; i<probs.length; i++) probs[i]/=count;
		
		double ent = 0;
		
		// Zero entries are skipped because 0 times log(0) would give NaN. Natural logs are divided
		// by MoreMath.LOG_2 to change their base.
		for (double element : probs) if (element!=0) ent-=(element*Math.log(element)/MoreMath.LOG_2);
		
		Print.printArray(probs);
		
		Print.println(ent);
		
	}
	
	public static void testMoreArrays() {
		int[] a = {2,4,6,8,10};
		int[] b = {1,2,3,4,5};
		
		String[] s = new String[a.length];
		for (int i=0; i<a.length; i++) s[i] = a[i]+"";
		
		Print.printArray(MoreArrays.mergeSortedArrays(a, b));
	}

}
