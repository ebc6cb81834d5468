/*
 * Models base frequencies over a text whose occurrence counts come from another MotifFinder held
 * in finder. generateModel enumerates every motif of a length, stores its smoothed count in model
 * and adds it to a per-length total in counts; modelProbability divides the two. The probability
 * of a longer string comes either from its whole-string count (variable-length mode, which every
 * constructor switches on) or from a chain of conditional probabilities. Random sequences start
 * with a stretch sampled from the source text and grow one base at a time. The map-based methods
 * need generateModel to have filled the lengths they read.
 */
package edu.soldelix.bglab.search;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifUtils;
import edu.soldelix.bglab.util.MoreArrays;
import edu.soldelix.bglab.util.MoreMath;
import edu.soldelix.bglab.util.Print;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MarkovModel extends MotifFinder {

	/**
	 * Pseudo-count added to every motif count, both in generateModel and in the variable-length
	 * estimate.
	 */
	protected static double LAPLACE = 0.1;

	private static final long serialVersionUID = 1L;

	/**
	 * Joins each motif, plus its reverse complement when that is used and differs, with '$' after
	 * each, so ACG with complement CGT gives "ACG$CGT$". A palindrome is added only once.
	 */
	public static MarkovModel makeMarkovModel(Motif[] motifs) {
		String s = "";
		for (int i = 0; i < motifs.length; i++) {
			s = s + motifs[i].getSequence() + '$';

			if (motifs[i].useRevComp()) {
				String r = motifs[i].getRevCompSequence();
				if (!r.equals(motifs[i].getSequence())) {
					s = s + r + '$';
				}
			}
		}

		return new MarkovModel(s, 0);
	}

	/**
	 * Same joining as the motif version, but each string is used as given.
	 */
	public static MarkovModel makeMarkovModel(String[] sequences) {
		String s = "";
		for (String sequence : sequences) {
			s = s + sequence + '$';
		}

		return new MarkovModel(s, 0);
	}

	/**
	 * Supplies counts and positions; count for variable-length probabilities, find and random
	 * seeding all go through it.
	 */
	protected MotifFinder finder;

	/**
	 * Keys are motif strings and values are smoothed counts.
	 */
	protected HashMap<String, Double> model;
	/**
	 * Indexed by motif length; counts[L] is the sum of the smoothed counts of every length-L
	 * motif.
	 */
	protected double[] counts;

	protected boolean useVarLen = false;

	/**
	 * Keeps a reference to the given finder rather than building a new one.
	 */
	public MarkovModel(MotifFinder finder) {
		this.finder = finder;
		setUseVarLen(true);
		initialize(null, finder.sequence, finder.geneLength);
	}

	public MarkovModel(String sequence, int geneLength) {
		finder = new SuffixArrayMotifFinder(sequence, geneLength);
		setUseVarLen(true);
		initialize(null, sequence, geneLength);
	}

	public MarkovModel(String seqID, String sequence, int geneLength) {
		finder = new SuffixArrayMotifFinder(sequence, geneLength);
		setUseVarLen(true);
		initialize(seqID, sequence, geneLength);
	}

	public void clear() {
		model.clear();
		counts = new double[0];
	}

	@Override
	public Object clone() {
		// The finder is cloned, the map is copied (its Double values are immutable) and counts
		// gets a fresh array.
		MarkovModel mf = (MarkovModel) super.clone();
		mf.finder = (MotifFinder) finder.clone();

		mf.model = (HashMap<String, Double>) model.clone();

		mf.counts = new double[counts.length];
		for (int i = 0; i < counts.length; i++) {
			mf.counts[i] = counts[i];
		}
		return mf;
	}

	public double computeEntropy() {
		return computeEntropy(getHighestOrder());
	}

	/**
	 * Sums -p ln p over all motifs of length order+1 and converts to bits, so n equally likely
	 * motifs give log2 n.
	 */
	public double computeEntropy(int order) {
		if (order > getHighestOrder()) {
			throw new IllegalArgumentException(order
					+ " is higher than the highest order: " + getHighestOrder());
		}

		Motif[] motifs = MotifUtils.enumerateMotifs(order + 1, false);

		double entropy = 0;
		for (Motif motif : motifs) {
			double p = probabilityOf(motif.getSequence());
			entropy -= p * Math.log(p);
		}

		return entropy / MoreMath.LOG_2;

	}

	@Override
	public int count(Motif m) {
		// Adds the estimated counts of every concrete string the motif expands to, then rounds
		// once.
		String[] seqs = m.expandAsStrings();
		double count = 0;
		for (String seq : seqs) {
			count += count(seq);
		}
		return (int) Math.round(count);
	}

	@Override
	public int count(Motif m, int k) {
		throw new IllegalArgumentException(
				"This method has not been implemented.");
	}

	@Override
	public int count(String seq) {
		// Estimated count is the probability times the number of positions a motif of that length
		// can occupy.
		return (int) Math.round(probabilityOf(seq) * numMotifs(seq.length()));
	}

	@Override
	public MotifFinder createNewInstance(String seqID, String sequence,
			int geneLength) {
		MarkovModel markovModel = new MarkovModel(seqID, sequence, geneLength);
		markovModel.discardOverlaps = discardOverlaps;
		markovModel.wildcardOptimizationCutoff = wildcardOptimizationCutoff;
		return markovModel;
	}

	public double crossEntropy(MarkovModel other) {

		// Uses the longest motif length generated in both models, since counts.length - 1 is the
		// largest length filled.
		int maxLen = Math.min(counts.length - 1, other.counts.length - 1);
		Motif[] motifs = MotifUtils.enumerateMotifs(maxLen, false);

		return crossEntropy(other, motifs, 0, motifs.length);
	}

	public double crossEntropy(MarkovModel other, Motif[] motifs, int start,
			int stop) {
		double otherSectionProb = 0, sectionProb = 0;
		for (int i = start; i < stop && i < motifs.length; i++) {
			String motif = motifs[i].getSequence();
			sectionProb += model.get(motif).intValue();
			otherSectionProb += other.model.get(motif).intValue();
		}
		sectionProb /= counts[motifs[start].length()];
		otherSectionProb /= other.counts[motifs[start].length()];
		sectionProb = 1;
		otherSectionProb = 1;

		double crossEnt = 0;
		for (int i = start; i < stop && i < motifs.length; i++) {
			String motif = motifs[i].getSequence();

			// Adds p times ln(p/q), with p from this model and q from the other, giving the
			// relative entropy in bits after the final division.
			crossEnt += modelProbability(motif)
					/ sectionProb
					* (Math.log(modelProbability(motif)
							/ sectionProb) - Math.log(other
							.modelProbability(motif) / otherSectionProb));
		}

		return crossEnt / MoreMath.LOG_2;

	}

	/**
	 * Average bits per base: with two length-3 motifs each of probability 1/64, the result is (6 +
	 * 6) / 6 = 2.
	 */
	public double crossEntropy(Motif[] motifs) {

		double logProb = 0;
		int totalLen = 0;

		for (Motif motif : motifs) {
			totalLen += motif.length();
			logProb += -Math.log(probabilityOf(motif));
		}

		return (logProb / MoreMath.LOG_2) / totalLen;
	}

	public double crossEntropy(String[] motifs) {

		double logProb = 0;
		int totalLen = 0;

		for (String motif : motifs) {
			totalLen += motif.length();
			logProb += -logProbabilityOf(motif);
		}

		return (logProb / MoreMath.LOG_2) / totalLen;
	}

	@Override
	public int[] find(Motif m, int k) {
		throw new IllegalArgumentException(
				"This method has not been implemented.");
	}

	@Override
	public int[] find(String seq) {
		return finder.find(seq);
	}

	@Override
	public FindResults findResults(String pattern) {
		throw new IllegalArgumentException(
				"This method hasn't been implemented.");
	}

	/**
	 * For order 2, counts grows to length 4 so that counts[3] can hold the total of the length-3
	 * motifs.
	 */
	public void generateModel(int order) {
		int seqLen = order + 1;

		// counts stores the total count for each sequence length, indexed by length
		if (counts.length <= seqLen) {
			counts = MoreArrays.resize(counts, seqLen + 1);
		}
		counts[seqLen] = 0;

		// we're using a hashtable so we lose reverse complements, which means
		// we need to enumerate all of the motifs of this length, even those
		// that wouldn't show up in the sequence.
		Motif[] motifs = MotifUtils.enumerateMotifs(seqLen, false);

		// enumerate all possible motifs and get their counts
		for (Motif motif : motifs) {
			// adding a pseudo-count (Laplace smoothing)
			double hits = finder.count(motif) + LAPLACE;
			model.put(motif.getSequence(), hits);
			counts[seqLen] += hits;

		}

		// determine if we've generated a small enough model, if not create it
		if (order > 0 && counts[seqLen - 1] == 0) {
			generateModel(order-1);
		}

	}

	/**
	 * counts.length - 1 is the longest length, and an order is that length minus one.
	 */
	public int getHighestOrder() {
		return counts.length - 2;
	}

	public char getRandomBase() {
		return getRandomBase("");
	}

	/**
	 * Roulette selection: the for update adds the probability of the base just assigned, and the
	 * loop stops once the running sum reaches p. With p = 0.3 and probabilities of 0.25 each, A
	 * raises the sum to 0.25, C raises it to 0.5, and C is returned.
	 */
	public char getRandomBase(String history) {
	    if (history.length() > (getHighestOrder() + 1)){
	        throw new IllegalArgumentException(history + " is to long. Highest order is " + getHighestOrder());
	    }

		Motif[] motifs = MotifUtils.enumerateMotifs(1, false);

		// randomly pick a character based on probability
		char base = 'z';
		double p = Math.random();
		double val = 0;
		for (int i = 0; i < motifs.length && val < p; i++, val += probabilityOf(
				base, history)) {
			base = motifs[i].getSequence().charAt(0);
		}
		// A history whose probabilities do not reach p draws again without it.
		if (val < p) {
			return getRandomBase();
		}

		return base;
	}

	@Override
	protected void initializeDataStructure() {
		model = new HashMap<String, Double>();
		counts = new double[0];
	}

	public double logProbabilityOf(Motif m) {
		String[] seqs = m.expandAsStrings();
		double prob = 0;
		for (String seq : seqs) {
			prob += logProbabilityOf(seq);
		}
		return prob;
	}

	/**
	 * Without variable length, applies the chain rule with a window of highestOrder+1 characters.
	 * With highest order 1, "ACG" gives ln P(A|C) plus ln modelProbability("CG").
	 */
	public double logProbabilityOf(String seq) {
		if (useVarLen) {
			return varLenLogProbabilityOf(seq);
		}
		
		int start = 0;
		int stop = Math.min(getHighestOrder() + 1, seq.length());

		double p = 0;
		while (stop < seq.length()) {
			// charAt reads start before the increment, and substring reads it after, so each
			// character is conditioned on the characters that follow it.
			p += Math.log(probabilityOf(seq.charAt(start++),
					seq.substring(start, stop++)));
		}

		// add the probability for length of highest order
		p += Math.log(modelProbability(seq.substring(start)));

		return p;
	}

	/**
	 * Seeds with order+1 characters taken from the source text, then passes the last order
	 * characters as the history for each new base. With order 0 the history is empty, so
	 * single-base frequencies are used.
	 */
	public String makeRandomSequence(int length, int order) {

		if (order > getHighestOrder()) {
			throw new IllegalArgumentException(order
					+ " has not been created. Highest is "
					+ getHighestOrder());
		}

		StringBuilder result = new StringBuilder(length); // initialize the
															// string builder
															// with the
															// appropriate
															// size
		result.append(sampleRandomSequence(Math.min(length, order + 1))); // kick
																			// off
																			// some
																			// random
																			// generation

		while (result.length() < length) {
			result.append(getRandomBase(result.substring(result.length()
					- order))); // use the previous characters to advance to get
								// the next random base
		}

		return result.toString();
	}

	/**
	 * The empty string returns 1, so probabilityOf(x, "") reduces to the plain frequency of x. A
	 * string missing from the map throws.
	 */
	public double modelProbability(String seq) {

		if (seq.equals("")) {
			return 1;
		}

		if (model.containsKey(seq)) {
			double result = model.get(seq) / counts[seq.length()];
			if (result == 0) {
				Print.println(seq + " doesn't exist in the set. Count = "
						+ finder.count(seq) + " it's score is "
						+ result);
			}

			return result;
		} else {
			throw new IllegalArgumentException(seq + " is not in the model.");
		}
	}

	/**
	 * Positions per gene times the gene count: an average length of 100, len 3 and 10 genes give
	 * 98 * 10 = 980.
	 */
	public int numMotifs(int len) {
		return (((int) Math.round(finder.getAvgGeneLength()) - len + 1) * finder
				.getGeneCount()); // possible motif positions
	}

	/**
	 * Conditional probability of x placed before seq, as the ratio of the model probabilities of
	 * x+seq and seq.
	 */
	public double probabilityOf(char x, String seq) {
		return modelProbability(x + seq) / modelProbability(seq);
	}

	// not sure what to do about reverse complements
	public double probabilityOf(Motif m) {
		return Math.exp(logProbabilityOf(m));
	}

	public double probabilityOf(String seq) {
		return Math.exp(logProbabilityOf(seq));
	}

	/**
	 * Picks a uniform start and redraws until the window holds neither '_' nor '$', so no sample
	 * spans a separator.
	 */
	public String sampleRandomSequence(int length) {
		String source = finder.getSequence();

		while (true) {
			int begin = (int) (Math.random() * (source.length() - length)); // pick
																			// a
																			// random
																			// place
																			// to
																			// start
			String seq = source.substring(begin, begin + length);

			if ((seq.indexOf('_') >= 0) || (seq.indexOf('$') >= 0)) {
				continue; // we don't want gene separators, so we'll randomly
							// pick again
			}

			return seq;
		}
	}

	protected void setNums() {
	}

	public void setUseVarLen(boolean useVarLen) {
		this.useVarLen = useVarLen;
	}

	@Override
	public String toString() {
		// Lists every key with its probability, ordered by KeyComparator.
		List<String> seqs = new ArrayList<String>();
		seqs.addAll(model.keySet());

		Collections.sort(seqs, new KeyComparator());

		StringBuilder sb = new StringBuilder();
		for (String curr : seqs) {
			sb.append(curr + "\t" + probabilityOf(curr) + "\n");
		}
		return sb.toString();
	}

	/**
	 * This function computes a Laplace-smoothed logProbabilityOf(seq) from the
	 * count of the whole sequence, as in a variable length markov model.
	 */
	private double varLenLogProbabilityOf(String seq) {
		// With LAPLACE 0.1, a length-2 string seen 9 times among 990 positions gives ln 9.1 -
		// ln(16 * 0.1 + 990) = ln 9.1 - ln 991.6.
		double count = finder.count(seq) + LAPLACE;
		double totalPossible = Math.pow(4, seq.length()) * LAPLACE
				+ numMotifs(seq.length());

		return Math.log(count) - Math.log(totalPossible);
	}

	/**
	 * Orders strings by length first and then alphabetically, so all length-1 keys come before the
	 * length-2 keys.
	 */
	protected static class KeyComparator implements Comparator<String> {

		public KeyComparator() {
			super();
		}

		@Override
		public int compare(String s1, String s2) {
			if (s1.length() != s2.length()) {
				return s1.length() - s2.length();
			}

			return s1.compareTo(s2);
		}

	}

}
