/*
 * Scores a motif by how surprising its number of group genes is, given the fraction of all genes
 * that contain it. A cumulative Poisson probability is turned into -(ln p + prior)/LOG_2.
 */
package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.util.MoreMath;
import edu.soldelix.bglab.util.Poisson;

public class CoverageScorer extends GroupScorer {
  public CoverageScorer(MotifFinder genomicFinder, MotifFinder groupFinder, boolean discardOverlaps) {
    super(genomicFinder, groupFinder, discardOverlaps, 5);
  }

  protected double calculateScore(int groupCount, int totalCount, double prior) {

    double genomeGeneCount = mf.getGeneCount();
    // Fraction of genomic genes that contain the motif; for example, 50 of 5000 genes gives 0.01.
    double motifProbability = totalCount / genomeGeneCount;

    if (separateMotifFinders) {
      throw new IllegalStateException("Not implemented.");
    }

    if (motifProbability == 0) {
      return Double.NEGATIVE_INFINITY;
    } else {

      int groupTrialCount = groupMF.getGeneCount();
      double prob = Poisson.cumProb(groupTrialCount, groupCount, motifProbability);

      // A zero probability becomes Double.MIN_VALUE so that Math.log stays finite and the score is
      // large rather than infinite.
      if (prob == 0) {
        prob = Double.MIN_VALUE;
      }

      double result = -(Math.log(prob) + prior)/MoreMath.LOG_2;
      return result;
    }
  }

  public double calculateScore(Motif m) {
    double score = calculateScore(groupMF.countGenes(m), mf.countGenes(m), computePrior(m));
    return score;
  }

  public double calculateScore(MotifList ml) {
    return 1;
  }
}
