package edu.soldelix.bglab.motif;

import edu.soldelix.bglab.beam.CGIScope;
import edu.soldelix.bglab.util.MoreArrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MotifUtils {
	public static final int MAX_PERIODICITY = 2;		//for use with basic repetitive motif exclusion
	public static final int MIN_REPETITIVE_STRETCH_LENGTH = 6;		//for use with low-complexity repetitive exclusion
	
	/**
	 * Each motif's group holds the other motifs within maxHD, and its score sums only their
	 * scores. A group is kept only with at least two members.
	 */
	public static MotifList[] appendOnHamming(Motif[] motifs, int maxHD, boolean useEquivalence) {
		List<MotifList> result = new ArrayList<MotifList>(motifs.length * 2);
		for (Motif motif : motifs) {
			MotifList neighbors = new MotifList(10);
			for (Motif other : motifs) {
				int HD = hammingDistance(motif, other, useEquivalence);
				// HD > 0 leaves out the motif itself and any exact match.
				if (HD <= maxHD && HD > 0) {
					neighbors.add(other);
					neighbors.setScore(neighbors.getScore() + other.getScore());
				}
			}
			if (neighbors.size() > 1) {
				result.add(neighbors);
			}
		}
		return result.toArray(new MotifList[0]);
	}
	
	/**
	 * Eliminates any motifs in the range [start, stop) that match the given motif, by setting
	 * their pointers to null, and compacts the remaining motifs to the front of that range.
	 * 
	 * @param motifs
	 * @param target
	 * @param comp
	 * @param start
	 * @param stop
	 * @return The number of non-null elements remaining at the front of the array
	 */
	private static int cleanMotifArray(Motif[] motifs, Motif target, MotifComparator comp, int start, int stop) {
		for (int i = start; i < stop; i++) {
			if (comp.equals(target, motifs[i])) {
				motifs[i] = null;
			}
		}
		int nullCount = 0, insPos = start;
		for (int i = start; i < stop; i++) {
			if (motifs[i] != null) {
				motifs[insPos] = motifs[i];
				// When nothing has shifted yet, i equals insPos, and clearing would wipe the
				// element just kept.
				if (i != insPos) {					
					motifs[i] = null;
				}
				insPos++;
			}
			else { nullCount++; }
		}
		return (stop - nullCount);
	}
	
	/**
	 * Eliminates any duplicated elements in this array of motifs.  The result
	 * contains no null elements, but may be smaller than the array given.
	 * 
	 * @param motifs
	 * @param comp
	 * @return An array containing no nulls
	 */
	public static Motif[] cleanMotifArray(Motif[] motifs, MotifComparator comp) {
		int count = 0;
		// Counting stops at the first null, so anything after a null is dropped.
		while (count < motifs.length && motifs[count] != null) { count++; }
		// count shrinks as matches go, so the bound is re-read each pass; the first occurrence of
		// each motif is the one kept.
		for (int i = 0; i < count - 1; i++) {
			count = cleanMotifArray(motifs, motifs[i], comp, i + 1, count);
		}
		Motif[] result = new Motif[count];
		for (int i = 0; i < result.length; i++) {
			result[i] = motifs[i];
		}
		return result;
	}
	
	/**
	 * Every pair at distance 1..maxHD becomes one united motif scored with the sum of both.
	 */
	public static Motif[] combineOnHamming(Motif[] motifs, int maxHD, boolean useEquivalence) {
		List<Motif> result = new ArrayList<Motif>(motifs.length * 2);
		for (int i = 0; i < motifs.length; i++) {
			for (int j = i + 1; j < motifs.length; j++) {
				int HD = hammingDistance(motifs[i], motifs[j], useEquivalence);
				if (HD <= maxHD && HD > 0) {
					Motif m = motifs[i].unionWith(motifs[j]);
					m.setScore(motifs[i].getScore() + motifs[j].getScore(), "MotifUtils.combineOnHamming");
					result.add(m);
				}
			}
		}
		Motif[] output = new Motif[result.size()];
		result.toArray(output);
		Arrays.sort(output);
		return (Motif[])MoreArrays.removeDuplicates(output);
	}
	
	public static Motif[] enumerateMotifs(Alphabet alf, Alphabet primaryAlf, int length, boolean includeRevComp) {
		char[] primaryArray = primaryAlf.getChars();
		Motif[] m;
		if (includeRevComp) {
			m = new Motif[primaryArray.length*2];
			for (int i = 0; i < m.length; i++) {
				// i/2 picks the base and i%2 alternates the revcomp flag, so each base appears
				// once without and once with revcomp.
				m[i] = new Motif(primaryArray[i/2] + "", i%2 == 1, alf);
			}
		} else {
			m = new Motif[primaryArray.length];
			for (int i = 0; i < m.length; i++) {
				m[i] = new Motif(primaryArray[i] + "", false, alf);
			}
		}
		// Each round multiplies the count by the primary alphabet size.
		for (int i = 1; i < length; i++) {
			m = getExtensionsOf(primaryAlf, m, true);
		}
		Arrays.sort(m, new SequenceComparator());
		return (Motif[])MoreArrays.removeDuplicates(m);
	}
	
	public static Motif[] enumerateMotifs(Alphabet alf, Alphabet primaryAlf, int length, boolean includeRevComp,
			int minNCount, int maxNCount) {
		
		Motif[] temp = enumerateMotifs(alf, primaryAlf, length, includeRevComp);		
		// Only period 1 is checked here, across stretches of MIN_REPETITIVE_STRETCH_LENGTH.
		temp = removeRepetitiveMotifs(temp, 1, MIN_REPETITIVE_STRETCH_LENGTH);
		
		// One block per N count. With temp of 100, min 0 and max 2, there are 300 slots and count
		// 1 starts at 100. maxNCount must not be below minNCount.
		Motif[] m = new Motif[temp.length * (maxNCount - minNCount + 1)];
		for (int i = minNCount; i <= maxNCount; i++) {
			for (int j = 0; j < temp.length; j++) {
				m[((i - minNCount)*temp.length) + j] = temp[j].makeBipartite(i);
			}
		}
		
		Arrays.sort(m, new SequenceComparator());
		// Unlike the other overload, duplicates are not removed here.
		return m;
	}
	
	public static Motif[] enumerateMotifs(int length, boolean includeRevComp) {
		return enumerateMotifs(Alphabet.DEFAULT, Alphabet.DEFAULT_PRIMARY, length, includeRevComp);
	}
	
	public static Motif[] enumerateMotifs(int length, boolean includeRevComp, int minNCount, int maxNCount) {
		return enumerateMotifs(Alphabet.DEFAULT, Alphabet.DEFAULT_PRIMARY, length, includeRevComp, minNCount, maxNCount);
	}
	
	public static Motif[] filterByScore(Motif[] input, double cutoff) {
		List<Motif> output = new LinkedList<Motif>();
		for (Motif motif : input) {
			double score = motif.getScore();
			if (score >= cutoff) {
				output.add(motif);
			}
		}
		return output.toArray(new Motif[0]);
	}
	
	public static Motif[] getExtensionsOf(Alphabet primaryAlf, Motif[] seed, boolean side) {
		if (seed.length == 0) {
			return new Motif[0];
		}
		char[] primaryArray = primaryAlf.getChars();
		// Block i holds every seed extended with primary base i.
		Motif[] ext = new Motif[seed.length * primaryArray.length];
		for (int i = 0; i < primaryArray.length; i++) {
			for (int j = 0; j < seed.length; j++) {
				ext[(i*seed.length) + j] = seed[j].addBase(primaryArray[i], side);
			}
		}
		return ext;
	}
	
	/**
	 * Computes Hamming distance between two motifs.
	 * Currently uses simplest algorithm that accounts
	 * for non-aligned motifs (just take min HD over all
	 * possible alignments).
	 * 
	 * Handles revcomp automatically.
	 * 
	 * @param motif1
	 * @param motif2
	 * @param useEquivalence whether or not to treat all equivalent bases as identical
	 * @return
	 */
	public static int hammingDistance(Motif motif1, Motif motif2, boolean useEquivalence) {
		String s1, s2, s3 = null;
		// s1 is always the motif compared against both strands of the revcomp motif. When both use
		// revcomp, only motif1's revcomp is tried.
		if (motif1.useRevComp()) {
			s1 = motif2.getSequence();
			s2 = motif1.getSequence();
			s3 = motif1.getRevCompSequence();
		} else {
			s1 = motif1.getSequence();
			s2 = motif2.getSequence();
			if (motif2.useRevComp()) {
				s3 = motif2.getRevCompSequence();
			}
		}
		int hd = hammingDistance(s1, s2, useEquivalence);
		if (s3 != null) {
			hd = Math.min(hd, hammingDistance(s1, s3, useEquivalence));
		}
		return hd;
	}
	
	/**
	 * Computes Hamming distance between two sequences.
	 * Currently uses simplest algorithm that handles
	 * non-aligned motifs (take min HD over all possible alignments).
	 * 
	 * @param s1
	 * @param s2
	 * @param useEquivalence whether or not to treat all equivalent bases as identical
	 * @return
	 */
	public static int hammingDistance(String s1, String s2, boolean useEquivalence) {
		String longer, shorter;
		if (s1.length() > s2.length()) {
			longer = s1; shorter = s2;
		} else {
			longer = s2; shorter = s1;
		}
		// The shorter string slides along the longer one: lengths 4 and 6 give 3 alignments.
		// Overhanging positions are never counted.
		int hd = sameLengthHammingDistance(shorter, longer.substring(0, shorter.length()), useEquivalence);
		for (int i = 1; i <= longer.length() - shorter.length(); i++) {
			hd = Math.min(hd, sameLengthHammingDistance(shorter,
					longer.substring(i, i+shorter.length()), useEquivalence));
		}
		return hd;
	}
	
	/**
	 * Eliminates all motifs in the set that have no other motifs within a given Hamming distance.
	 * 
	 * @param motifs
	 * @param maxHD
	 * @return
	 */
	public static Motif[] hammingFilter(Motif[] motifs, int maxHD, boolean useEquivalence) {
		// A motif is added once per qualifying pair; the sort and removeDuplicates collapse the
		// repeats.
		List<Motif> result = new LinkedList<Motif>();
		for (int i = 0; i < motifs.length; i++) {
			for (int j = i + 1; j < motifs.length; j++) {
				int HD = hammingDistance(motifs[i], motifs[j], useEquivalence);
				if (HD <= maxHD && HD > 0) {
					result.add(motifs[i]);
					result.add(motifs[j]);
				}
			}
		}
		Motif[] output = result.toArray(new Motif[0]);
		Arrays.sort(output);
		output = (Motif[])MoreArrays.removeDuplicates(output);
		return output;
	}

    public static boolean hasRepetitiveInstantiation(Motif m) {
        char[] bases = m.getSequence().toCharArray();
        // An empty sequence throws here. The result is true only if some base lies in every
        // position's set, with NO_VALID_BASE marking an empty intersection.
        char shared = bases[0];
        Alphabet alf = m.getAlphabet();
        for (int i = 1; i < bases.length; i++) {
            shared = alf.intersectionOf(shared, bases[i]);
            if (shared == Alphabet.NO_VALID_BASE) {
                return false;
            }
        }
        return true;
    }
	
	protected static String intersectionOf(String a, String b) {
		String s = "";
		for (int i = 0; i < a.length(); i++) {
			// b must be at least as long as a. Any position with no shared base makes the whole
			// result null.
			char c = Alphabet.FULL.intersectionOf(a.charAt(i), b.charAt(i));
			if (c == Alphabet.NO_VALID_BASE) {
				return null;
			}
			s += c;
		}
		return s;
	}

	/**
	 * Determines if a sequence is perfectly degenerate repetitive, that is, it consists of one or more different possible
	 * instances of a stretch of length <= maxPeriodicity, repeated to fill the entire length of the sequence.  For instance,
	 * the sequence "AAGGAAGG" is degenerate repetitive with a periodicity of 4, while "AAGGAAGGC"
	 * is not degenerate repetitive.
	 *
	 * @param seq
	 * @param maxPeriodicity
	 * @return
	 */
	protected static boolean isDegenerateRepetitive(String seq, int maxPeriodicity) {
		for (int period = maxPeriodicity; period > 0; period--) {
			if (isDegenerateRepetitivePeriod(seq, period)) { return true; }
		}
		return false;
	}
	
	protected static boolean isDegenerateRepetitivePeriod(String seq, int period) {
		String s = seq;
		// Pads with 'n' up to a multiple of the period: length 9 with period 4 gains 3.
		if (s.length()%period != 0) {
			int toAdd = period - (s.length()%period);
			for (int i = 0; i < toAdd; i++) {
				s += Alphabet.N;
			}
		}
		// A single chunk never counts as repetitive.
		if (period < 1 || s.length() == period) { return false; }
		String[] chunk = new String[s.length()/period];
		for (int i = 0; i < chunk.length; i++) {
			chunk[i] = s.substring(i*period, (i+1)*period);
		}
		String current = chunk[0];
		for (int i = 1; i < chunk.length; i++) {
			String isect = intersectionOf(current, chunk[i]);
			if (isect == null) { return false; }
			current = isect;
		}
		return true;
	}
	
	/**
	 * Determines if a sequence is repetitive, that is, it may be expressed as one or more shorter sequences repeated in tandem.
	 * Note that the sequence may be expressed as a series of wholly disjoint strings, none of which are repetitive.  For instance,
	 * while "AAAAA" and "GGGGG" are both repetitive, the sequence "AAAAAGGGGG" is not.
	 * 
	 * @param motif
	 * @return
	 */
	public static boolean isRepetitive(Motif motif) {
		return isRepetitive(motif.getSequence());
	}
	
	public static boolean isRepetitive(String seq) {
		return isRepetitive(seq, MAX_PERIODICITY, MIN_REPETITIVE_STRETCH_LENGTH);
	}
	
	protected static boolean isRepetitive(String seq, int maxPeriodicity) {
		// Adjacent l-length chunks must all match; a trailing partial chunk is ignored. "ATATA"
		// with l = 2 is repetitive. seq must be at least maxPeriodicity long.
		for (int l = 1; l <= maxPeriodicity; l++) {
			boolean isRepetitive = true;
			String last = seq.substring(0, l), thisSeq;
			for (int i = l; i <= seq.length() - l; i += l) {
				thisSeq = seq.substring(i, i+l);
				if (!last.equals(thisSeq)) {
					isRepetitive = false;
				}
				last = thisSeq;
			}
			if (isRepetitive) { return true; }
		}
		return false;
	}
	
	protected static boolean isRepetitive(String seq, int maxPeriodicity, int minRepStretchLength) {
		// Longer sequences are repetitive if any window of minRepStretchLength is. Length 8 with 6
		// checks windows at 0, 1 and 2.
		if (seq.length() <= minRepStretchLength) {
			return isRepetitive(seq, maxPeriodicity);
		}
		int l = minRepStretchLength;
		for (int i = 0; i <= seq.length() - l; i++) {
			if (isRepetitive(seq.substring(i, i + l), maxPeriodicity)) {
				return true;
			}
		}
		return false;
	}
	
	public static Motif[] removeRepetitiveDegenerateMotifs(Motif[] motifs) {
		return removeRepetitiveDegenerateMotifs(motifs, 2);
	}
	
	private static Motif[] removeRepetitiveDegenerateMotifs(Motif[] motifs, int stringency) {
		List<Motif> result = new ArrayList<Motif>(motifs.length);
		for (int i = 0; i < motifs.length; i++) {
			if (!isDegenerateRepetitive(motifs[i].getSequence(), stringency)) {
				result.add(motifs[i]);
				// Every decision is logged with the elapsed time from CGIScope.globalTimer.
				System.out.print(CGIScope.globalTimer.getElapsedTime() + " Kept non-repetitive motif: ");
				System.out.println(motifs[i].getSequence());
			} else {
				System.out.print(CGIScope.globalTimer.getElapsedTime() + " Removed repetitive motif: ");
				System.out.println(motifs[i].getSequence());
			}
		}
		Motif[] output = new Motif[result.size()];
		result.toArray(output);
		return output;
	}
	
	public static Motif[] removeRepetitiveInstantiations(Motif[] motifs) {
		List<Motif> result = new ArrayList<Motif>(motifs.length);
		for (int i = 0; i < motifs.length; i++) {
			if (!hasRepetitiveInstantiation(motifs[i])) { result.add(motifs[i]); }
		}
		Motif[] output = new Motif[result.size()];
		result.toArray(output);
		return output;
	}
	
	public static Motif[] removeRepetitiveMotifs(Motif[] motifs) {
		return removeRepetitiveMotifs(motifs, MAX_PERIODICITY, MIN_REPETITIVE_STRETCH_LENGTH);
	}
	
	private static Motif[] removeRepetitiveMotifs(Motif[] motifs, int stringency, int maxRepLen) {
		List<Motif> result = new ArrayList<Motif>(motifs.length);
		for (int i = 0; i < motifs.length; i++) {
			if (!isRepetitive(motifs[i].getSequence(), stringency, maxRepLen)) {
				result.add(motifs[i]);
			}
		}
		Motif[] output = new Motif[result.size()];
		result.toArray(output);
		return output;
	}
	
	private static int sameLengthHammingDistance(String s1, String s2, boolean useEquivalence) {
		if (s1.length() != s2.length()) {
			throw new IllegalArgumentException("Strings must be of same length.");
		}
		char[] c1 = s1.toCharArray(), c2 = s2.toCharArray();
		int cnt = 0;
		for (int i = 0; i < c1.length; i++) {
			// A mismatch is not counted when useEquivalence is set and Alphabet.FULL treats the
			// pair as equivalent.
			if (c1[i] != c2[i] && !(useEquivalence &&
					Alphabet.FULL.areEquivalent(c1[i], c2[i]))) {
				cnt++;
			}
		}
		return cnt;
	}
}
