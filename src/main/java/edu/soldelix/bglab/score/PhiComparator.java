package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.SequenceComparator;

/**
 * {@link SequenceComparator} implementation that says two motifs are equal if their phi metric is
 * at least the given minimum.
 */
public class PhiComparator extends SequenceComparator {

  double minPhi;
  Scorer scorer;

  public PhiComparator(Scorer scorer, double minPhi) {
    this.scorer = scorer;
    this.minPhi = minPhi;
  }

  /**
   * This overloads the two-argument SequenceComparator method, not Object.equals. The threshold is
   * inclusive, and the result is symmetric only if computePhi is.
   */
  @Override
  public boolean equals(Motif m1, Motif m2) {
    double phi = scorer.computePhi(m1, m2);
    return phi >= minPhi;
  }
}
