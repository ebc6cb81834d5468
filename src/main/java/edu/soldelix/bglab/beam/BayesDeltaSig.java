package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.motif.Motif;

/**
 * The probability that a gene holding a motif is a good gene, one whose addition to the group
 * improves the motif's score.
 * <p>
 * The rule: the prior odds of a good gene are goodCount / (okayCount + withoutCount). The gene's
 * evidence is its likelihood ratio motifCount * scoreDelta / goodDeltaMedian: a gene whose delta
 * equals the good genes' median delta, with one occurrence, leaves the odds as they are; a larger
 * delta or more occurrences raise them, a smaller delta lowers them, and a delta of zero or less
 * gives probability 0. The posterior odds o give the probability o / (1 + o).
 * </p>
 */
public class BayesDeltaSig {

	private final int motifCount;
	private final double scoreDelta;
	private final double goodDeltaMedian;
	private final int goodCount;
	private final int okayCount;
	private final int withoutCount;

	/**
	 * @param motif           the motif
	 * @param motifCount      its occurrences in the gene
	 * @param scoreDelta      how much the gene raises the motif's score
	 * @param goodDeltaMedian the median delta of the good genes
	 * @param goodCount       genes with the motif that raise its score
	 * @param okayCount       genes with the motif that don't
	 * @param withoutCount    genes without the motif
	 */
	public BayesDeltaSig(Motif motif, int motifCount, double scoreDelta, double goodDeltaMedian, int goodCount,
			int okayCount, int withoutCount) {
		this.motifCount = motifCount;
		this.scoreDelta = scoreDelta;
		this.goodDeltaMedian = goodDeltaMedian;
		this.goodCount = goodCount;
		this.okayCount = okayCount;
		this.withoutCount = withoutCount;
	}

	/**
	 * @return the probability, in [0,1], that the gene is a good gene
	 */
	public double calcProb() {
		if (scoreDelta <= 0 || goodCount == 0)
			return 0;
		if (okayCount + withoutCount == 0)
			return 1;
		double ratio = goodDeltaMedian > 0 ? motifCount * scoreDelta / goodDeltaMedian : motifCount;
		double odds = ratio * goodCount / (okayCount + withoutCount);
		return Double.isInfinite(odds) ? 1 : odds / (1 + odds);
	}
}
