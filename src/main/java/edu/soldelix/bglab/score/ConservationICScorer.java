/*
 * Scores a motif by the relative entropy of a PWM built from its neighbors within a Hamming
 * distance. The entropy is measured against single-base counts taken once from the finder at
 * construction.
 */
package edu.soldelix.bglab.score;

import edu.soldelix.bglab.model.PWM;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.MotifFinder;

public class ConservationICScorer extends GroupScorer {
  public static final int DEFAULT_HD = 1;
  public static final int WOC = 5;

  protected int[] backgroundFrequencies;
  protected int HD;

  public ConservationICScorer(MotifFinder finder, boolean discardOverlaps, int hammingDistance) {
    super(finder, finder, discardOverlaps, WOC);

    HD = hammingDistance;
    backgroundFrequencies = new int[PWM.BASE_KEY.length];

    // Counts each single base of PWM.BASE_KEY in the finder, index for index, as the background
    // for every later relative-entropy call.
    for (int i=0; i<PWM.BASE_KEY.length; i++) {
      backgroundFrequencies[i] = mf.count(""+PWM.BASE_KEY[i]);
    }
  }

  public ConservationICScorer(MotifFinder genomicFinder, MotifFinder groupFinder, boolean discardOverlaps) {
    // Uses groupFinder as both the genomic and the group finder, with DEFAULT_HD as the distance.
    this(groupFinder, discardOverlaps, DEFAULT_HD);
  }

  public double calculateScore(Motif m) {
    Motif[] neighbors = m.expandNeighbors(HD);
    PWM pwm = new PWM(neighbors, mf);

    double score = pwm.computeRelativeEntropy(backgroundFrequencies);
    return score;
  }

  public double calculateScore(MotifList ml) {
    return -1.0;
  }
}
