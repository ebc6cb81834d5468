package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.util.MoreMath;
import edu.soldelix.bglab.util.Poisson;

/**
 * Calculates an occurrence score to represent the statistical significance of finding a motif in
 * the test set.
 */
public class OccurrenceScorer extends GroupScorer {

  public static final int WOC = 5; // default wildcard optimization

  public OccurrenceScorer(MotifFinder genomicFinder, MotifFinder groupFinder, boolean discardOverlaps) {
    super(genomicFinder, groupFinder, discardOverlaps, WOC);
  }

  /**
   * The score is in bits: -log2(prob * e^prior). For example, prob 1/1024 with prior ln 4 gives 10
   * - 2 = 8.
   */
  protected double calculateScore(int groupCount, int totalCount, double prior, int length) {
    // Right now use average length of the motif.

    // Count is number positions its found in.
    // Number of positions per gene is avg gene length - length + 1.
    // Avg gene length used for all motifs of the same length.
    double motifsPerGene = mf.getAvgGeneLength() - length + 1.0;
    // For example, average gene length 800 and motif length 8 give 793 positions per gene.
    double motifsPerGroupGene = groupMF.getAvgGeneLength() - length + 1.0;
    double motifProbability;
    // Calculate motif probability; considering both groups or not?
    if (separateMotifFinders) {
      // With separate finders, the group counts and positions are pooled into the background ones.
      totalCount += groupCount;
      double totalMotifs = mf.getGeneCount() * motifsPerGene + groupMF.getGeneCount()
          * motifsPerGroupGene;
      motifProbability = totalCount / totalMotifs;
    } else {
      // For example, 100 hits over 10 genes of 793 positions gives 100/7930.
      motifProbability = totalCount / (mf.getGeneCount() * motifsPerGene);
    }
    // If probability is 0 return the worst possible score.
    if (motifProbability == 0)
      return Double.NEGATIVE_INFINITY;
    // The cast truncates toward zero.
    int groupTrialCount = (int)(groupMF.getGeneCount() * motifsPerGroupGene);
    double prob = Poisson.cumProb(groupTrialCount, groupCount, motifProbability);
    // Need something other than 0 as the prob to return for -Log(prob).
    if (prob == 0)
      prob = Double.MIN_VALUE;
    // Double.MIN_VALUE caps -log2(prob) at about 1074 bits before the prior is taken off.
    double result = -(Math.log(prob) + prior) / MoreMath.LOG_2;
    return result;
  }

  @Override
  public double calculateScore(Motif m) {
    double score = calculateScore(groupMF.count(m), mf.count(m), computePrior(m), m.strippedLength());
    return score;
  }

  @Override
  public double calculateScore(MotifList ml) {
    // Checked first because an empty list has no average length.
    if (ml.size() == 0)
      return Double.NEGATIVE_INFINITY;
    // The average motif length is rounded to the nearest int.
    return calculateScore(groupMF.count(ml), mf.count(ml), computePrior(ml), (int)Math.round(ml
        .avgLength()));
  }
}
