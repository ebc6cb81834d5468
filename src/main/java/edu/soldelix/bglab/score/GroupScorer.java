/*
 * Base for scorers that compare a motif in a group of genes against the genomic background,
 * holding a second finder for the group. The constructor gives the group finder the same overlap
 * and wildcard settings as the genomic one, and setDiscardOverlaps keeps the two in step. The phi
 * methods measure base overlap on the group finder only.
 */
package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.MotifFinder;

public abstract class GroupScorer extends Scorer {
  // This MotifFinder may search a different set of genes than the genomic MotifFinder
  protected MotifFinder groupMF;

  /**
   * Read by subclasses: CoverageScorer throws when it is set, and LogOccurrenceScorer then pools
   * the two finders' counts.
   */
  protected boolean separateMotifFinders = false;

  protected GroupScorer(MotifFinder finder, MotifFinder groupFinder, boolean discardOverlaps, int wildcardOptimizationCutoff) {
    super(finder, discardOverlaps, wildcardOptimizationCutoff);
    groupMF = groupFinder;
    groupMF.setDiscardOverlaps(discardOverlaps);
    groupMF.setWildcardOptimization(wildcardOptimizationCutoff);
  }

  public double computePhi(Motif m1, Motif m2) {
    return new MaximalMatcher(m1, m2, groupMF).computePhi();
  }

  public double computePhi(Motif m1, MotifList m2) {
    return new MaximalMatcher(m1, m2, groupMF).computePhi();
  }

  public double computePhi(MotifList m1, MotifList m2) {
    return new MaximalMatcher(m1, m2, groupMF).computePhi();
  }

  public MotifFinder getGenomicMotifFinder() {
    return mf;
  }

  public final int getGroupCount(Motif m) {
    return groupMF.countGenes(m);
  }

  public final int getGroupSize() {
    return groupMF.getGeneCount();
  }

  /**
   * Returns the group finder, not the genomic one; getGenomicMotifFinder returns mf.
   */
  public MotifFinder getMotifFinder() {
    return groupMF;
  }

  @Override
  public void setDiscardOverlaps(boolean b) {
    super.setDiscardOverlaps(b);
    groupMF.setDiscardOverlaps(b);
  }

  /**
   * Replaces only the group finder, and does not give the new finder the overlap or wildcard
   * settings that the constructor applied.
   */
  public void setMotifFinder(MotifFinder mf) {
    groupMF = mf;
  }

  public void setSeparateMotifFinders(boolean b) {
    this.separateMotifFinders = b;
  }
}
