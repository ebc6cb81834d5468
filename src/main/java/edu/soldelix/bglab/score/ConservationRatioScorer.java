/*
 * Scores a motif by its own count divided by the summed counts of its neighbors within Hamming
 * distance HD, with every count taken from one finder.
 */
package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.MotifFinder;

public class ConservationRatioScorer extends Scorer {
  public static final int WOC = 5;

  protected int HD;

  public ConservationRatioScorer(MotifFinder finder, boolean discardOverlaps, int hammingDistance) {
    super(finder, discardOverlaps, WOC);
    HD = hammingDistance;
  }

  public double calculateScore(Motif m) {
    Motif[] neighbors = m.expandNeighbors(HD);
    int numerator = mf.count(m);
    int denominator = 0;

    for (Motif element : neighbors) {
      denominator += mf.count(element);
    }

    // Example: a count of 30 against neighbor counts summing to 120 gives 0.25. A zero sum follows
    // double division, which gives NaN when the numerator is also 0.
    double score = (double)numerator / (double)denominator;
    return score;
  }

  public double calculateScore(MotifList ml) {
    throw new IllegalArgumentException("This method has not been implemented.");
  }
}
