package edu.soldelix.bglab.score;

import edu.soldelix.bglab.model.PWM;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.MotifFinder;

/**
 * Calculates a relative entropy score to represent the informational difference between the motif
 * probability distributions in the test MotifFinder and the reference MotifFinder.
 */
public class RelativeEntropyScorer extends GroupScorer {

  /**
   * Wildcard optimization cutoff handed to the finders through the base constructor.
   */
  public static final int WOC = 5; // default wildcard optimization
  /** Degree of Motif neighbors considered for computing relative entropy */
  protected int HD;

  /**
   * Constructor so that the group (testFinder) can be given.
   * 
   * @param referenceFinder Finder for reference data
   * @param testFinder Finder for test data
   * @param discardOverlaps
   * @param hammingDistance
   */
  public RelativeEntropyScorer(MotifFinder referenceFinder, MotifFinder testFinder,
      boolean discardOverlaps, int hammingDistance) {
    super(referenceFinder, testFinder, discardOverlaps, WOC);
    HD = hammingDistance;
  }

  @Override
  public double calculateScore(Motif m) {
    // The test distribution comes from the group finder and the reference from the genomic one.
    // Relative entropy is asymmetric, so the order matters.
    PWM testPWM = PWM.makeNeighborhoodPWM(m, groupMF);
    PWM refPWM = PWM.makeNeighborhoodPWM(m, mf);
    double score = testPWM.computeRelativeEntropy(refPWM);
    return score;
  }

  /**
   * Score a {@link MotifList} and return the result. Not implemented.
   */
  @Override
  public double calculateScore(MotifList ml) {
    // Callers must use the single-motif overload; MotifFilter only calls that one.
    throw new IllegalArgumentException("This method has not been implemented.");
  }
}
