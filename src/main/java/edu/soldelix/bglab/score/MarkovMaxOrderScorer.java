/*
 * Scores a motif by the log ratio of its count to the count expected from its prefix, suffix and
 * shared interior, which is count(prefix)*count(suffix)/count(interior).
 */
package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.util.MoreMath;

public class MarkovMaxOrderScorer extends Scorer {
  public static final int LAPLACE = 1;

  public MarkovMaxOrderScorer(MotifFinder finder, boolean discardOverlaps) {
    super(finder, discardOverlaps, 5);
  }

  public double calculateScore(Motif m) {
    // The motif length must be at least 2, because substring(1, length-1) throws for a length of
    // 1.
    Motif prefix = new Motif(m.getSequence().substring(0, m.length() - 1), m.useRevComp(), m.getAlphabet());
    Motif suffix = new Motif(m.getSequence().substring(1), m.useRevComp(), m.getAlphabet());
    Motif internal = new Motif(m.getSequence().substring(1, m.length() - 1), m.useRevComp(), m.getAlphabet());

    // Example: counts of 10, 40, 50 and 400 give an expected count of 5, a ratio of 2, and a score
    // of ln 2 / LOG_2.
    double score = Math.log(mf.count(m) / ((double)mf.count(prefix) * mf.count(suffix) / mf.count(internal)))/MoreMath.LOG_2;
    return score;
  }

  public double calculateScore(MotifList ml) {
    throw new IllegalArgumentException("This method has not been implemented.");
  }
}
