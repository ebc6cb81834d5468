package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.search.MarkovModel;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.util.MoreMath;

/**
 * Calculates a ratio score to represent the statistical significance of finding a motif.
 */
public class RatioScorer extends OccurrenceScorer {

  public static final int LAPLACE = 1; // laplace correction constant

  protected MarkovModel numeratorMM, denominatorMM;

  /**
   * Constructor so that the group (numeratorFinder) can be given.
   * 
   * @param denominatorFinder Finder for the denominator data
   * @param numeratorFinder Finder for the numerator data
   * @param discardOverlaps
   */
  public RatioScorer(MotifFinder denominatorFinder, MotifFinder numeratorFinder,
      boolean discardOverlaps) {
    // The denominator becomes the genomic finder and the numerator the group finder.
    super(denominatorFinder, numeratorFinder, discardOverlaps);
    numeratorMM = new MarkovModel(numeratorFinder);
    denominatorMM = new MarkovModel(denominatorFinder);
    numeratorMM.setUseVarLen(true);
    denominatorMM.setUseVarLen(true);
  }

  /**
   * Motif lists still go through this count-based formula via the inherited list method.
   */
  @Override
  protected double calculateScore(int groupCount, int totalCount, double prior, int length) {
    // Adding 1 to each count keeps the log finite at zero counts; for example, group 3 and total 7
    // give log2(4/8) = -1.
    return Math.log((groupCount + LAPLACE) / (double)(totalCount + LAPLACE)) / MoreMath.LOG_2;
  }

  @Override
  public double calculateScore(Motif m) {
    // Single motifs use Markov-model probabilities, not counts. A zero numerator probability gives
    // negative infinity.
    return Math.log(numeratorMM.probabilityOf(m) / denominatorMM.probabilityOf(m)) / MoreMath.LOG_2;
  }

}
