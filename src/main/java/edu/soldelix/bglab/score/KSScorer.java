/*
 * Scores a motif by how far its in-gene hit positions depart from a uniform spread, using a
 * one-sample Kolmogorov-Smirnov test. The finder must report uniform gene lengths, and the gene
 * length is fixed at construction. Each score builds a uniform CDF over the start offsets that a
 * motif of the given length can take.
 */
package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.FindResults;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.util.CDF;
import edu.soldelix.bglab.util.KS;
import edu.soldelix.bglab.util.MoreMath;

import java.util.Arrays;
import java.util.Iterator;

public class KSScorer extends Scorer {
  public static final int WOC = 5;

  protected CDF cdf;
  protected int geneLength;

  public KSScorer(MotifFinder finder, boolean discardOverlaps) {
    // Builds a uniform CDF from 0 to the gene length, or to the whole sequence length when lengths
    // are not uniform, before the other constructor checks uniformity.
    this(finder, discardOverlaps,
        KS.getUniformCDF(0, finder.hasUniformGeneLengths()? finder.getInternalGeneLength() : finder.getSequence().length()));
  }

  public KSScorer(MotifFinder finder, boolean discardOverlaps, CDF cdf) {
    super(finder, discardOverlaps, WOC);

    // Rejected because one uniform range over a single gene length only fits when every gene has
    // that length.
    if (!(finder.hasUniformGeneLengths())) {
      throw new IllegalArgumentException("KSScorer should not be used when gene lengths are not uniform!");
    }

    this.cdf = cdf;

    if (finder.hasUniformGeneLengths()) {
      geneLength = finder.getInternalGeneLength();
    } else {
      geneLength = finder.getSequence().length();
    }
  }

  protected double calculateScore(FindResults hits, double prior, double motifLength) {
    int[] positions = new int[hits.size()];
    Iterator<Integer> findResultsIterator = hits.iterator(mf);
    int index = 0;

    while (findResultsIterator.hasNext()) {
      int hitPos = findResultsIterator.next();
      positions[index] = mf.getPositionInGene(hitPos);
      index++;
    }

    Arrays.sort(positions);

    // Example: a gene length of 500 and a motif length of 8 give a uniform range from 0 to 492,
    // the possible start offsets.
    double prob = KS.computeOneSampleKS(positions, KS.getUniformCDF(0, geneLength - motifLength));
    return -(Math.log(prob) + prior)/MoreMath.LOG_2;
  }

  protected double calculateScore(int[] hits, double prior, double motifLength) {
    int[] positions = hits;

    // When the gene length equals the whole sequence length, the hits are treated as in-gene
    // positions already and are used as given, without copying or sorting. Otherwise each hit is
    // mapped into its gene and the copy is sorted.
    if (geneLength != mf.getSequence().length()) {
      positions = new int[hits.length];
      for (int i=0; i<positions.length; i++) {
        positions[i] = mf.getPositionInGene(hits[i]);
      }
      Arrays.sort(positions);
    }

    double prob = KS.computeOneSampleKS(positions, KS.getUniformCDF(0, geneLength - motifLength));
    return -(Math.log(prob) + prior)/MoreMath.LOG_2;
  }

  public double calculateScore(Motif m) {
    double score = calculateScore(mf.findResults(m), computePrior(m), m.length());
    return score;
  }

  public double calculateScore(MotifList ml) {
    // Uses the list's average motif length for the CDF range.
    return calculateScore(mf.findResults(ml), computePrior(ml), ml.avgLength());
  }
}
