/*
 * Builds a consensus model from a set of motifs, summarizing each column's base counts with the
 * full-alphabet character whose evenly spread counts lie closest to them. newInstanceOf turns the
 * motifs into a PWM; for each column, bestChars scores every character with charToDist and
 * distance, and bestChar breaks ties.
 */
package edu.soldelix.bglab.model;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.util.MoreArrays;
import edu.soldelix.bglab.util.MoreMath;

import java.util.ArrayList;
import java.util.Arrays;

public class PLConsensusModel extends ConsensusSequence {

//---class methods------------------------------------------------------------

	public static char bestChar(int[] f) {
		// Returns the tied character whose expansion size is the smallest size held by exactly one
		// tie; e.g. ties expanding to 1, 1 and 2 bases give the 2-base one, and if no size is
		// unique the first tie in alphabet order wins.
		char[] bases = bestChars(f);
		int[] counts = new int[4];
		for (int i = 0; i < bases.length; i++)
			counts[Alphabet.FULL.expansionOf(bases[i]).length - 1]++;
		int j = -1;
		do {
			j++;
		} while (j < counts.length && counts[j] != 1);

		if (j == counts.length)
			return bases[0];
		for (char base : bases)
			if (Alphabet.FULL.expansionOf(base).length == j + 1)
				return base;
		throw new IllegalStateException("Method failed.");
	}

	public static char[] bestChars(int[] f) {
		char[] bases = Alphabet.FULL.getChars();

		// Compute the distances
		ArrayList<Character> best = new ArrayList<Character>();
		int bestScore = Integer.MAX_VALUE;
		for (char base : bases) {
			int d = distance(charToDist(base, f), f);
			if (d < bestScore) {
				best.clear();
				best.add(base);
				bestScore = d;
			}
			else if (d == bestScore) {
				best.add(base);
			}
		}
		char[] result = new char[best.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = best.get(i).charValue();
		return result;
	}

	public static int[] charToDist(char b, int[] f) {
		// Spreads the column total evenly over b's bases; each leftover unit goes to the first
		// index holding the largest, then the next largest, value of f, so f = 5,3,1,1 with a
		// three-base b gives 3 per base plus 1 at index 0.
		char[] exp = Alphabet.FULL.expansionOf(b);

		// Find the total population
		int sum = MoreArrays.computeSum(f);

		// Create a mirror sorted array of f
		int[] mirror = new int[f.length];
		for (int i = 0; i < f.length; i++)
			mirror[i] = f[i];
		Arrays.sort(mirror);

		// Find population
		int count = sum / exp.length;
		int left = sum % exp.length;

		// Populate result with the average number of bases
		int[] result = new int[f.length];
		for (int i = 0; i < exp.length; i++)
			result[PWM.rowIndexOf(exp[i])] = count;

		// Split up the leftover, unevenly divisible bases
		for (int i = 0; i < left; i++) {
			int j;
			for (j = 0; f[j] != mirror[mirror.length - 1 - i]; j++)
				;
			result[j]++;
		}
		return result;
	}

	public static int distance(int[] a, int[] b) {
		// Walks the arrays with a running carry of a minus b, charging |diff| when the carry grows
		// and |carry| when it flips sign without growing; e.g. a = 5,0 and b = 0,8 costs 5 then 3,
		// total 8.
		int lastLeft = 0;
		int dist = 0;
		for (int i = 0; i < a.length; i++) {
			int diff = a[i] - b[i];
			int left = diff + lastLeft;

			// Count the distance shifts
			if (left != 0) {
				int deltaDist = 0;
				if (MoreMath.sign(left) != MoreMath.sign(lastLeft)) { // shifted signs
					deltaDist = Math.abs(left); // charge for a sign shift
				}
				if (Math.abs(left) > Math.abs(lastLeft)) { // carried amount grew
					deltaDist = Math.abs(diff);
				}
				dist += deltaDist;
			}
			lastLeft = left;
		}

		return dist;
	}

//---object methods-----------------------------------------------------------

	public PLConsensusModel(Motif m) {
		super(m.getSequence(), m.useRevComp());
	}

	public PLConsensusModel(String seq) {
		super(seq, false);
	}

	public PLConsensusModel(String seq, boolean rc) {
		super(seq, rc);
	}

//---interface methods--------------------------------------------------------

	@Override
	public String getName() {
		return "PLConsensus";
	}

	@Override
	public CREModel newInstanceOf(MotifList ml) {
		// Convert to a PWM
		PWM pwm = (PWM)(new PWM().newInstanceOf(ml));

		// Get the most representative character
		String result = "";
		for (int i = 0; i < pwm.length(); i++)
			result += bestChar(pwm.getCounts(i));

		// Return the result
		return new PLConsensusModel(result, useRevComp());
	}

}
