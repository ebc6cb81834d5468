/*
 * Builds and uses a position weight matrix: a table of integer counts with one row per base in
 * BASE_KEY order and one column per motif position. The counts come from motifs weighted by a
 * MotifFinder's counts, from a scored MotifList, from plain strings or from parsed text rows.
 * getProbabilities smooths the counts with a pseudocount, and setScoringTable turns those
 * probabilities into per-cell log2 scores. scoreString sums those cells, taking the better strand
 * when reverse complements are on, and generatesString, getHits and expand test candidate strings
 * against the stringency threshold. Every constructor ends by building the scoring table, but the
 * static factory makeNeighborhoodPWM does not, so setScoringTable must run before anything is
 * scored.
 */
package edu.soldelix.bglab.model;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.motif.ScoreComparator;
import edu.soldelix.bglab.motif.UnknownBaseException;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.search.SearchUtils;
import edu.soldelix.bglab.util.Binnable;
import edu.soldelix.bglab.util.MoreArrays;
import edu.soldelix.bglab.util.MoreMath;
import edu.soldelix.bglab.util.NiceFormatter;
import edu.soldelix.bglab.util.Print;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

public class PWM implements Binnable, Comparable<PWM>, ProbCREModel {

	/**
	 * Row order of every table in this class; rowIndexOf matches these exact lowercase characters,
	 * so uppercase or ambiguity codes map to -1.
	 */
	public static final char[] BASE_KEY = new char[]{'a','c','g','t'};
	public static final double DEFAULT_STRINGENCY = 0.0;
	public static final int LAPLACE = 1;
	public static final int MAX_EXPANSION = 100000;
	/**
	 * Example: a column with counts a=3, c=0, g=1, t=0 has a total of 4 + 4*0.425 = 5.7, giving
	 * a=3.425/5.7≈0.601 and c=0.425/5.7≈0.075.
	 */
	public static final double PSEUDO = 0.425; //leads to non-0 for all bases, but rare bases are very unlikely

	/**
	 * For every position and base, sets that base into m and adds the finder's count of the
	 * variant, so each column records how often each single-base neighbour of m occurs. The
	 * scoring table is left unset, so call setScoringTable before scoring.
	 */
	public static PWM makeNeighborhoodPWM(Motif m, MotifFinder mf) {
		PWM newPWM = new PWM();
		newPWM.revComp = m.useRevComp();
		newPWM.stringency = DEFAULT_STRINGENCY;
		newPWM.pwm = new int[BASE_KEY.length][m.length()];
		for(int p = 0; p < m.length(); p++) {
			for(int b = 0; b < BASE_KEY.length; b++) {
				Motif testMotif = m.setBase(BASE_KEY[b], p);
				newPWM.pwm[b][p] += mf.count(testMotif);

			}
		}
		return newPWM;
	}
	
	public static PWM parsePWM(String[] rows) {
		return parsePWM(rows, false);
	}	
	/**
	 * Each row holds whitespace-separated integer counts for one base in BASE_KEY order, and the
	 * width is taken from the first row's token count; a non-integer token makes Integer.parseInt
	 * throw NumberFormatException.
	 */
	public static PWM parsePWM(String[] rows, boolean rc) {
		PWM result = new PWM();
		StringTokenizer[] tokenizer = new StringTokenizer[BASE_KEY.length];
		for(int i = 0; i < rows.length; i++)
			tokenizer[i] = new StringTokenizer(rows[i]);
		result.pwm = new int[BASE_KEY.length][tokenizer[0].countTokens()];
		for(int b = 0; b < BASE_KEY.length; b++) { //iterate over bases
			for(int p = 0; p < result.length(); p++) { //iterate over positions
				result.pwm[b][p] = Integer.parseInt(tokenizer[b].nextToken());
			}
		}
		result.revComp = rc;
		result.stringency = DEFAULT_STRINGENCY;
		result.setScoringTable();
		return result;
	}
	
	/**
	 * Sums the natural log of each character's column probability and divides by MoreMath.LOG_2,
	 * so the result is a log2 likelihood rather than a raw probability.
	 */
	public static double probabilityOf(String s, double[][] probabilities, boolean useRevComp) {
		if(s.length() != probabilities[0].length)
			throw new IllegalArgumentException(s+" is a different length"
					+ "from probabilities " + probabilities.length);
		double p = 0;
		for(int i = 0; i < s.length(); i++) {
			int idx = rowIndexOf(s.charAt(i));
			if(idx < 0) //undefined index
				return 1;
			else
				p += Math.log(probabilities[idx][i]);
		}
		// The reverse complement is read against the same columns from left to right, and the
		// larger log likelihood is kept, so the more likely strand decides the result.
		if(useRevComp) {
			String r = new Motif(s, true, Alphabet.FULL).getRevCompSequence();
			double p2 = 0;
			for(int i = 0; i < r.length(); i++) {
				p2 += Math.log(probabilities[rowIndexOf(r.charAt(i))][i]);
			}
			p = Math.max(p, p2);
		}
		return p / MoreMath.LOG_2;
	}
	
	/**
	 * Linear search over the four bases; the -1 result is what callers test for unknown
	 * characters.
	 */
	public static int rowIndexOf(char b) {
		for(int i = 0; i < BASE_KEY.length; i++) {
			if(BASE_KEY[i] == b)
				return i;
		}
		return -1;
	}
	
	/**
	 * Pairs a partial sequence with its accumulated cost in bits, so expand can extend prefixes
	 * without rescoring them.
	 */
	private class StringDoublePair {
		double cost;
		String sequence;
		private StringDoublePair(String sequence, double cost) {
			this.sequence = sequence;
			this.cost = cost;
		}
		private double getCost() {
			return cost;
		}
		
		private String getSequence() {
			return sequence;
		}
		
	}

	
	/**
	 * Indexed as pwm[base][position]; length() reads the width from row 0.
	 */
	private int[][] pwm;
	private boolean revComp;
	/**
	 * Set only from outside through setScore, and read by compareTo and getValue.
	 */
	private double score;
	/**
	 * Filled by one of the setScoringTable methods; scoreString adds one cell per position.
	 */
	private double[][] scoringTable;
	/**
	 * Minimum score a string needs in generatesString and getHits; expand turns it into a cost
	 * bound.
	 */
	private double stringency;

	
	/**
	 * Leaves every field unset; the static factories fill them in.
	 */
	PWM() {}
	
	public PWM(Motif m, MotifFinder mf) {
		this(SearchUtils.getWellBehavedInstantiations(m, mf), mf);
	}
	
	/**
	 * Calculates likelihood from the motifs in m, each weighted by its count in mf
	 * @param m the motifs on which to base the PWM
	 * @param mf the finder used to count each motif
	 */
	public PWM(Motif[] m, MotifFinder mf) {
		
		// The first motif fixes the strand flag and the width, so every later motif must be at
		// least that long or charAt throws.
		revComp = m[0].useRevComp();
		stringency = DEFAULT_STRINGENCY;
		pwm = new int[BASE_KEY.length][m[0].length()];
		
		for(Motif element : m) {
			// The whole finder count is added to each of the motif's cells, so a motif seen 5
			// times adds 5 to one base in every column.
			int count = mf.count(element);
			for(int p = 0; p < length(); p++) { //iterate over positions: length() is length of string
				char b = element.getSequence().charAt(p);
				int rowIndex = rowIndexOf(b);
				// Unrecognised characters are reported and skipped, which leaves that column's
				// total smaller than the others.
				if (rowIndex == -1) {
					System.err.println("PWM failed to find rowIndex for character '"+b
							+"' at index "+p+" from motif sequence: "+element.getSequence());
				} else {
					pwm[rowIndex][p] += count;
				}
			}
		}
		setScoringTable();
	}
	
	public PWM(MotifList ml) {
		revComp = ml.get(0).useRevComp();
		stringency = DEFAULT_STRINGENCY;
		pwm = new int[BASE_KEY.length][ml.get(0).length()]; //assume all subML motifs are of same length
		for(int i = 0; i < ml.size(); i++) { //iterate over strings
			String s = ml.get(i).getSequence();
			for(int p = 0; p < length(); p++) { //iterate over positions: length() is length of string
				char b = s.charAt(p);
				double mScore = ml.get(i).getScore();
				int rowIndex = rowIndexOf(b);
				if (rowIndex == -1) {
					System.err.println("PWM failed to find rowIndex for character '"+b
							+"' at index "+p+" from motif sequence: "+s);
				} else {
					// The compound assignment casts the double sum back to int, truncating it: a
					// cell holding 2 with a score of 0.7 becomes (int)3.7 = 3.
					pwm[rowIndex][p] += 1 + mScore; //+1 for Laplace, +mScore for basing on the data.
				}
			}
		}
		setScoringTable();
	}
	
	public PWM(String[] s) {
		this(s, false);
	}
	
	/**
	 * Calculates likelihood only from counts of strings in s
	 * @param s the strings on which to base the PWM
	 */
	public PWM(String[] s, boolean rc) {
		revComp = rc;
		stringency = DEFAULT_STRINGENCY;
		// An empty array gives a zero-width table, so the loop below does nothing and the scoring
		// table is empty.
		pwm = new int[BASE_KEY.length][s.length == 0 ? 0 : s[0].length()];
		for(String element : s) {
			for(int p = 0; p < length(); p++) { //iterate over positions: length() is length of string
				char b = element.charAt(p);
				int rowIndex = rowIndexOf(b);
				if (rowIndex == -1) {
					System.err.println("PWM failed to find rowIndex for character '"+b
							+"' at index "+p+" from motif sequence: "+element);
				} else {
					pwm[rowIndex][p]++;
				}
			}
		}
		setScoringTable();
	}

	/**
	 * Reversed order: a higher score compares as smaller, so sorting puts the best-scoring PWM
	 * first.
	 */
	@Override
	public int compareTo(PWM m) {
		if(score < m.score) return 1;
		else if(score == m.score) return 0;
		else return -1;
	}
	
	/**
	 * Mean of the per-position entropies; a zero-width table divides 0 by 0 and gives NaN.
	 */
	public double computeEntropy() {
		double total = 0;
		for(int p = 0; p < length(); p++) {
			total += computeEntropy(p);
		}
		return total / length();
	}
	
	/**
	 * Uses the raw counts without pseudocounts, and bases with a count of zero are skipped,
	 * treating 0·log 0 as 0. Example: counts 2,2,0,0 give p=0.5 twice and 1 bit.
	 */
	public double computeEntropy(int position) {
		double totalCount = 0;
		double entropy = 0;
		for(int b = 0; b < BASE_KEY.length; b++) {
			totalCount += pwm[b][position];
		}
		
		for(int b = 0; b < BASE_KEY.length; b++) {
			double p = pwm[b][position] / totalCount;
			if (p != 0) {
				entropy -= p * Math.log(p) / MoreMath.LOG_2;
			}
		}
		return entropy;
	}
	
	/**
	 * Adds 1 to every count on both sides so no reference probability is zero. Example: counts
	 * 4,0,0,0 against reference 1,1,1,1 give p=5/8, 1/8, 1/8, 1/8 and refP=1/4 each, so
	 * 0.625·log2(2.5) − 3·0.125 ≈ 0.451 bits.
	 */
	public double computeRelativeEntropy(int position, int[] referenceWeights) {
		double totalCount = 0;
		double refTotalCount = 0;
		double entropy = 0;
		for(int b = 0; b < BASE_KEY.length; b++) {
			totalCount += pwm[b][position]+1;
			refTotalCount += referenceWeights[b]+1;
		}
		
		for(int b = 0; b < BASE_KEY.length; b++) {
			double p = (pwm[b][position]+1) / totalCount;
			double refP = (referenceWeights[b]+1) / refTotalCount;
			if (p != 0) {
				entropy += p * Math.log(p / refP) / MoreMath.LOG_2;
			}
		}
		return entropy;
	}
	
	/**
	 * Compares the same column of the other PWM, which must be at least as wide as this one.
	 */
	public double computeRelativeEntropy(int position, PWM other) {
		double totalCount = 0;
		double otherTotalCount = 0;
		double entropy = 0;
		for(int b = 0; b < BASE_KEY.length; b++) {
			totalCount += pwm[b][position]+1;
			otherTotalCount += other.pwm[b][position]+1;
		}
		
		for(int b = 0; b < BASE_KEY.length; b++) {
			double p = (pwm[b][position]+1) / totalCount;
			double otherP = (other.pwm[b][position]+1) / otherTotalCount;
			if (p != 0) {
				entropy += p * Math.log(p / otherP) / MoreMath.LOG_2;
			}
		}
		return entropy;
	}
	
	/**
	 * Mean per-position divergence from a single background count vector.
	 */
	public double computeRelativeEntropy(int[] referenceWeights) {
		double total = 0;
		for(int p = 0; p < length(); p++) {
			total += computeRelativeEntropy(p, referenceWeights);
		}
		return total / length();
	}
	
	/**
	 * Mean per-position divergence from the other PWM, column by column.
	 */
	public double computeRelativeEntropy(PWM other) {
		double total = 0;
		for(int p = 0; p < length(); p++) {
			total += computeRelativeEntropy(p, other);
		}
		return total / length();
	}
	
	@Override
	public boolean equals(Object o) {
		throw new RuntimeException("PWM.equals isn't implemented yet.");
	}

	/**
	 * Recursively builds every string whose cost, the summed -log2 probability in bits, stays
	 * within -stringency * length(), as generatesString asks of a string's mean log2 probability.
	 * The bound uses the full PWM length at every depth, and each
	 * added term is never negative because probabilities are at most 1, so dropping an over-budget
	 * prefix never loses a qualifying full string.
	 */
	private Vector<StringDoublePair> expand(double[][] probabilities, int length, MotifFinder mf)
			throws ExpansionTooLargeException {

		// Recursion depth equals the PWM length, and each level builds its list from the full list
		// of the level below.
		Vector<StringDoublePair> v = new Vector<StringDoublePair>();
		
		// The single-base level is not filtered by the finder; only prefixes of two or more bases
		// are counted.
		if(length == 1) { //base case for length == 1
			for(int b = 0; b < probabilities.length; b++) { //iterate over bases
				double d = -Math.log(probabilities[b][0]) / MoreMath.LOG_2;
				if(d <= -stringency * length()) {
					String s = "" + BASE_KEY[b];
					v.add(new StringDoublePair(s, d));
				}
			}
		} else { //recursive step for length > 1
			
			//build strings list of previous length
			Vector<StringDoublePair> prev = expand(probabilities, length-1, mf);
			
			//append all the bases to the sub-sequences in prev
			for(int i = 0; i < prev.size(); i++) { //iterate over strings
				StringDoublePair pair = prev.get(i);
				for(int b = 0; b < probabilities.length; b++) { //iterator over bases
					String s = pair.getSequence() + BASE_KEY[b];
					double d = pair.getCost() - Math.log(probabilities[b][length-1]) / MoreMath.LOG_2;
					// if the string is rare beyond the threshold, skip it
					if(d <= -stringency * length()) {
						// With a finder present, a prefix that never occurs is dropped, and so are
						// all of its extensions.
						if(mf == null || mf.count(new Motif(s,useRevComp(),Alphabet.FULL))>0)
							v.add(new StringDoublePair(s, d));
					}
				}
			}	
		}
		// Checked at every level, so a large intermediate level aborts the expansion even when the
		// final list would be smaller.
		if(v.size() > MAX_EXPANSION)
			throw new ExpansionTooLargeException(v.size() + " is larger than the max size"
					+ " of " + MAX_EXPANSION);
		return v;
	}
	
	/**
	 * Returns an expanded probability array as a MotifList.
	 */
	@Override
	public MotifList expandAsMotifList() throws ExpansionTooLargeException {
		return expandAsMotifList(null);
	}
	
	/**
	 * Returns an expanded probability array as a MotifList.
	 */
	public MotifList expandAsMotifList(MotifFinder mf) throws ExpansionTooLargeException {
		// Dividing the cost by the length stores the mean bits per position as each motif's score;
		// lower means more likely.
		Vector<StringDoublePair> pairs = expand(getProbabilities(), length(), mf);
		MotifList list = new MotifList(pairs.size());
		for(int i = 0; i < pairs.size(); i++) {
			StringDoublePair pair = pairs.get(i);
			Motif m = new Motif(pair.getSequence(), revComp, Alphabet.FULL);
			m.setScore(pair.getCost()/length(), PWM.class.getSimpleName());
			list.add(m);
		}
		return list;
	}

	@Override
	public String[] expandAsStrings() throws ExpansionTooLargeException {
		return expandAsStrings(null);
	}
	
	/**
	 * Returns an expanded probability array as a String array, sorted and with no redundancy
	 * if appropriate.
	 */
	public String[] expandAsStrings(MotifFinder mf)
			throws ExpansionTooLargeException {
		Vector<StringDoublePair> pairs = expand(getProbabilities(), length(), mf);
		String[] s;
		// Both strands are gathered, then sorted and deduplicated so a palindrome appears once.
		// The non-rc branch is already in lexicographic order, because every level appends bases
		// in a, c, g, t order to a sorted prefix list.
		if(revComp) {
			s = new String[pairs.size()*2];
			for(int i = 0; i < pairs.size(); i++) {
				s[i] = pairs.get(i).getSequence();
			}
			for(int i = 0; i < pairs.size(); i++) {
				Motif m = new Motif(pairs.get(i).getSequence(), true, Alphabet.FULL);
				s[pairs.size()+i] = m.getRevCompSequence();
			}
			Arrays.sort(s);
			s = (String[])MoreArrays.removeDuplicates(s);
		} else {
			s = new String[pairs.size()];
			for(int i = 0; i < pairs.size(); i++) {
				s[i] = pairs.get(i).getSequence();
			}
		}
		return s;
	}

	@Override
	public boolean generatesString(String s) {
		// The score is whatever the current scoring table yields, so the same stringency means
		// different things after setScoringTable(double[]).
		return scoreString(s).score >= stringency;
	}

	@Override
	public Comparator<Motif> getComparator() {
		return new ScoreComparator();
	}
	
	/**
	 * Reads only column 0, which matches the other columns' totals unless a character was skipped
	 * during construction.
	 */
	public int getCount() {
		int sum = 0;
		for(int i = 0; i < BASE_KEY.length; i++) {
			sum += pwm[i][0];
		}
		return sum;
	}
	
	public int getCount(char base, int position) {
		// An unknown base maps to -1 and makes the array access throw.
		return getCount(rowIndexOf(base), position);
	}
	
	public int getCount(int base, int position) {
		return pwm[base][position];
	}
	
	public int[] getCounts(int position) {
		int[] result = new int[BASE_KEY.length];
		for(int base = 0; base < result.length; base++)
			result[base] = getCount(base, position);
		return result;
	}
	
	/**
	 * Returns the live counts array, not a copy; after editing it, call setScoringTable so scores
	 * follow the change.
	 */
	public int[][] getFrequencyTable() {
		return pwm;
	}
	
	@Override
	public MotifList getHits(String seq) {
		 HashSet<Motif> hash = new HashSet<Motif>(seq.length());

		 // A sequence shorter than the PWM gives a negative lastPos, and the result is an empty
		 // list.
		 int lastPos = seq.length()-length();
		 for(int i = 0; i <= lastPos; i++) {
			 String trial = seq.substring(i,i+length());
			 int idx = trial.indexOf('$');
			 if(idx >= 0) {
				 // Jumps to the '$', and the loop increment then starts the next window just after
				 // it. Example: window "ac$gt" has idx 2, so the next window starts three
				 // characters later.
				 i += idx;
			 } else {
				 // The motif is built without reverse complement because scoreString already
				 // scores both strands.
				 Motif m = new Motif(trial, false, Alphabet.PRIMARY);
				 Motif.ScoreData scoreData = scoreString(trial);
				 if(!hash.contains(m) && scoreData.score >= stringency) {
					 m.setScore(scoreData.score, scoreData.scorerInfo);
					 hash.add(m);
				 }
			 }
		 }
		 Motif[] result = hash.toArray(new Motif[0]);
		 // Arrays.sort is stable on objects, so shuffling first puts motifs with equal scores in
		 // random order.
		 MoreArrays.shuffle(result);
		 Arrays.sort(result);
		 return new MotifList(result);
	}
	
	/**
	 * Uses the most frequent base at each column; ties go to the earlier base in BASE_KEY order.
	 */
	public Motif getMaxLikelihoodMotif() {
		String s = "";
		for(int i = 0; i < length(); i++) {
			s += maxBase(i);
		}
		return new Motif(s, revComp, Alphabet.FULL);
	}
	
	@Override
	public String getName() {
		return PWM.class.getSimpleName();
	}

	public double[][] getProbabilities() {
		return getProbabilities(PSEUDO);
	}
	
	/**
	 * The pseudocount is added to every cell. With pseudo 0, a zero count gives probability 0, and
	 * an all-zero column gives 0/0.
	 */
	public double[][] getProbabilities(double pseudo) {
		double[][] probabilities = new double[pwm.length][length()];
		for(int p = 0; p < length(); p++) { //iterate over positions
			double totalCount = 0;
			for(int b = 0; b < BASE_KEY.length; b++) { //iterate over bases
				totalCount += pwm[b][p] + pseudo;
			}
			for(int b = 0; b < BASE_KEY.length; b++) {
				probabilities[b][p] = (pwm[b][p] + pseudo) / totalCount;	
			}
		}
		return probabilities;
	}
	
	public double getScore() {
		return score;
	}
	
	public double[][] getScoringTable() {
		return scoringTable;
	}
	
	/**
	 * For each column, collects the bases with a nonzero count and asks the alphabet to compress
	 * that set into one character; smoothing plays no part.
	 */
	public String getSequence(Alphabet alphabet) {
		StringBuilder newSequenceSb = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		for(int sequenceIndex = 0; sequenceIndex<length(); sequenceIndex++) {
			sb.setLength(0);
			int[] counts = getCounts(sequenceIndex);
			for(int baseIndex=0; baseIndex<BASE_KEY.length; baseIndex++) {
				if(counts[baseIndex]>0) {
					sb.append(BASE_KEY[baseIndex]);
				}
			}
			newSequenceSb.append(alphabet.compressToChar(sb.toString()));
		}
		return newSequenceSb.toString();
	}
	
	public double getStringency() {
		return stringency;
	}

	@Override
	public double getValue() {
		return score;
	}

	public int length() {
		return pwm[0].length;
	}

	private char maxBase(int idx) {
		double max = -1;
		// Starting below zero means even an all-zero column returns 'a' rather than the invalid
		// marker.
		char maxChar = Alphabet.NO_VALID_BASE;
		for(int b = 0; b < BASE_KEY.length; b++) {
			if(pwm[b][idx] > max) {
				max = pwm[b][idx];
				maxChar = BASE_KEY[b];
			}
		}
		return maxChar;
	}
	
	@Override
	public CREModel newInstanceOf(MotifList ml) {
		return new PWM(ml);
	}

	public double probabilityOf(String s) {
		return probabilityOf(s, this.getProbabilities(), this.revComp);
	}

	@Override
	public Motif.ScoreData scoreString(String s) {
		// A wrong length throws before any table lookup; an unknown base throws
		// UnknownBaseException with its index.
		if(s.length() != length())
			throw new IllegalArgumentException(s+" is a different length"
					+ " from this PWM's length of " + length());
		double score = 0;
		for(int i = 0; i < s.length(); i++) {
			int idx = rowIndexOf(s.charAt(i));
			if(idx < 0) //undefined index
				throw new UnknownBaseException(s.charAt(i)+" is not a valid base. From index "+
			i + " of sequence: " +s);
			else
				score += scoringTable[idx][i];
		}
		if(useRevComp()) {
			String r = new Motif(s, true, Alphabet.FULL).getRevCompSequence();
			double score2 = 0;
			for(int i = 0; i < r.length(); i++) {
				score2 += scoringTable[rowIndexOf(r.charAt(i))][i];
			}
			
			score = Math.max(score, score2);
		}
		// On NaN it prints the scoring table, the smoothed probabilities and the raw counts for
		// every base, then ends the process with System.exit(-1).
		if(Double.isNaN(score)) {
			Print.println("\n\n"+s+" generates NaN.");
			for(int b = 0; b < BASE_KEY.length; b++) {
				Print.print(BASE_KEY[b]+":");
				for(int i = 0; i < s.length(); i++) {
					System.out.print("   "+NiceFormatter.format(scoringTable[b][i]));
				}
				Print.println();
			}
			double[][] probs = getProbabilities();
			System.out.println();
			for(int b = 0; b < BASE_KEY.length; b++) {
				Print.print(BASE_KEY[b]+":");
				for(int i = 0; i < s.length(); i++) {
					System.out.print("   "+NiceFormatter.format(probs[b][i]));
				}
				Print.println();
			}
			System.out.println();
			for(int b = 0; b < BASE_KEY.length; b++) {
				Print.print(BASE_KEY[b]+":");
				for(int i = 0; i < s.length(); i++) {
					System.out.print("   "+NiceFormatter.format(pwm[b][i]));
				}
				Print.println();
			}
			System.exit(-1);
		}
		return new Motif.ScoreData(score, getClass().getSimpleName());
	}
	
	public void setScore(double s) {
		score = s;
	}
	
	/**
	 * Each cell is log2(probability) divided by the length, so a string's score is its mean log2
	 * probability per position. Example: probability 0.5 at all 4 positions gives -1/4 per cell
	 * and a total of -1.
	 */
	public void setScoringTable() {
		double[][] probabilities = getProbabilities();
		scoringTable = new double[BASE_KEY.length][length()];
		for(int p = 0; p < length(); p++) { //iterate over positions
			for(int b = 0; b < BASE_KEY.length; b++) { //iterate over bases
				scoringTable[b][p] = Math.log(probabilities[b][p]) / MoreMath.LOG_2 / length();
			}
		}
	}
	
	@Override
	public void setScoringTable(double[] refProbs) {
		if(!MoreMath.areProbabilities(refProbs, 1e-9))
			throw new IllegalArgumentException("The values in the array are not"
					+ " valid probabilities.");
		double[][] probabilities = getProbabilities();
		scoringTable = new double[BASE_KEY.length][length()];
		for(int p = 0; p < length(); p++) { //iterate over positions
			for(int b = 0; b < BASE_KEY.length; b++) { //iterate over bases
				scoringTable[b][p] = ( Math.log(probabilities[b][p]) - 
						Math.log(refProbs[b]) )/ MoreMath.LOG_2;
			}
		}
	}

	@Override
	public void setStringency(double s) {
		stringency = s;
	}
	
	/**
	 * Writes the raw counts, one table row per base; both attribute strings are inserted verbatim.
	 */
	public String toHTMLString(String tableAttributes, String tdAttributes) {
		String s = "<table "+tableAttributes+">";
		for(int b = 0; b < pwm.length; b++) {
			s += "<tr><td align=center width=20 "+tdAttributes+"><b>"+BASE_KEY[b]+"</b></td>";
			for(int p = 0; p < length(); p++) {
				s += "<td align=right width=20 "+tdAttributes+"><font size=-1>"+pwm[b][p]+"</font></td>";
			}
			s += "</tr>";
		}
		s += "</table>";
		return s;
	}
	
	@Override
	public String toString() {

		// One line per base: the base letter, then the counts, each followed by a tab.
		StringBuilder sb = new StringBuilder();
		for(int base=0; base<BASE_KEY.length; base++) {
			sb.append(BASE_KEY[base]);
			sb.append('\t');
			for(int position=0; position<length(); position++) {
				sb.append(pwm[base][position]);
				sb.append('\t');
			}
			sb.append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}

	public boolean useRevComp() {
		return revComp;
	}

}
