package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.MotifFinder;

/**
 * Compute some combination of the Occurrence scorer and KSGroup scorer.
 * 
 * This is experimental.  It does not use a rational scoring system, just an arbitrary combination
 * of the existing scorers.
 */
public class OccurrenceKSScorer extends GroupScorer {
  
  protected CombinedScorer scorer;
  
  public OccurrenceKSScorer(MotifFinder genomicFinder,
                              MotifFinder groupFinder,
                              boolean discardOverlaps) {
    // This object's own finders get wildcard cutoff 5, but all scoring is delegated to the
    // combined scorer.
    super(genomicFinder, groupFinder, discardOverlaps, 5);
    // The occurrence scorer comes first and the KS group scorer is added to it; both use the same
    // two finders.
    scorer = new CombinedScorer(new OccurrenceScorer(genomicFinder, groupFinder, discardOverlaps));
    scorer.addScorer(new KSGroupScorer(genomicFinder, groupFinder, discardOverlaps));
  }

  @Override
  public double calculateScore(Motif m) {
    return scorer.calculateScore(m);
  }

  @Override
  public double calculateScore(MotifList ml) {
    return scorer.calculateScore(ml);
  }

  /**
   * Forwarded so this object and the delegate score against the same finder.
   */
  @Override
  public void setMotifFinder(MotifFinder newMF) {
    super.setMotifFinder(newMF);
    scorer.setMotifFinder(newMF);
  }

  @Override
  public void setSeparateMotifFinders(boolean b) {
    super.setSeparateMotifFinders(b);
    // False only when scorer is null.
    if (scorer instanceof CombinedScorer)
      scorer.setSeparateMotifFinders(b);
  }

  @Override
  public void setUsePrior(boolean b) {
    // Forwarded so the delegate applies the same prior setting.
    super.setUsePrior(b);
    scorer.setUsePrior(b);
  }
}
