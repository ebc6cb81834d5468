package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.SearchUtils;
import edu.soldelix.bglab.util.Histogram;
import edu.soldelix.bglab.util.Print;

/**
 * Calculates a z-score to represent the statistical significance of finding a motif in the test
 * set. Uses a random sample of same-length motifs from the wrapped scorer's motif finder as the
 * background.
 * 
 * This is slow because a new sample is drawn and scored for every motif.
 */
public class ZScoreScorer extends Scorer {

  protected int numTrials;
  protected Scorer scorer;

  public ZScoreScorer(Scorer scorer, int numTrials) {
    // For a wrapped group scorer, the base state uses its genomic finder. The wrapped finder's
    // overlap and wildcard settings are reapplied to that finder.
    super(scorer instanceof GroupScorer ? ((GroupScorer)scorer).getGenomicMotifFinder() : scorer.getMotifFinder(), scorer.getMotifFinder()
        .getDiscardOverlaps(), scorer.getMotifFinder().getWildcardOptimizationCutoff());
    this.scorer = scorer;
    this.numTrials = numTrials;
  }

  @Override
  public double calculateScore(Motif m) {
    // A fresh sample of numTrials motifs is drawn on every call, so repeated calls can differ.
    Motif[] randoms = SearchUtils.sampleRandomMotifs(numTrials, false, m, scorer.getMotifFinder());
    // This must come before the mean and SD, which are taken from the scores stored on the sampled
    // motifs.
    scorer.setScores(randoms);
    double mean = Histogram.computeMean(randoms);
    double stdev = Histogram.computeSD(randoms);
    // A zero SD gives an infinite or NaN z-score; it is only logged and still returned.
    double zscore = ((scorer.calculateScore(m) - mean) / stdev);
    if (Double.isInfinite(zscore) || Double.isNaN(zscore))
      Print.println(zscore + " is invalid. score, mean, stdev: " + scorer.calculateScore(m)
          + ", " + mean + ", " + stdev);
    return zscore;
  }

  @Override
  public double calculateScore(MotifList ml) {
    throw new IllegalArgumentException("This method has not been implemented.");
  }
  
  protected Motif[] getScrambled(Motif m) {
    Motif[] result = new Motif[numTrials];
    for (int i = 0; i < numTrials; i++)
      result[i] = m.scrambleBases();
    return result;
  }
}
