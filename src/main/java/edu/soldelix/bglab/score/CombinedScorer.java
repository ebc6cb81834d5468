/*
 * Sums the scores of a list of child scorers for a motif or motif list, then subtracts one prior
 * computed by this scorer. addScorer turns each child's prior off so the prior is counted once.
 * setMotifFinder and setSeparateMotifFinders pass their setting on to the children that accept it.
 */
package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.MotifFinder;

import java.util.ArrayList;

public class CombinedScorer extends Scorer {
  /**
   * Child scorers in the order they were added; the constructor adds the first one.
   */
  protected ArrayList<Scorer> scorers = new ArrayList<Scorer>();

  public CombinedScorer(Scorer s1) {
    // Uses the first child's genomic finder, does not discard overlaps, and sets a wildcard
    // optimization cutoff of 5.
    super(s1.mf, false, 5);
    addScorer(s1);
  }

  public void addScorer(Scorer s) {
    scorers.add(s);
    s.setUsePrior(false);
  }

  public double calculateScore(Motif m) {
    double aggregateScore = 0.0;

    for (int i=0; i<scorers.size(); i++) {
      Scorer scorer = scorers.get(i);
      double score = scorer.calculateScore(m);
      aggregateScore += score;
    }

    double prior = computePrior(m);
    aggregateScore -= prior;

    return aggregateScore;
  }

  public double calculateScore(MotifList ml) {
    double aggregateScore = 0.0;

    for (int i=0; i<scorers.size(); i++) {
      Scorer scorer = scorers.get(i);
      double score = scorer.calculateScore(ml);
      aggregateScore += score;
    }

    double prior = computePrior(ml);
    aggregateScore -= prior;

    return aggregateScore;
  }

  public void setMotifFinder(MotifFinder newMF) {
    // For a GroupScorer child this replaces only its group finder, because
    // GroupScorer.setMotifFinder leaves the genomic finder alone.
    super.setMotifFinder(newMF);

    for (int i=0; i<scorers.size(); i++) {
      scorers.get(i).setMotifFinder(newMF);
    }
  }

  public void setSeparateMotifFinders(boolean b) {
    for (int i=0; i<scorers.size(); i++) {
      if (scorers.get(i) instanceof GroupScorer) {
        ((GroupScorer)scorers.get(i)).setSeparateMotifFinders(b);
      }
    }
  }

  public void setUsePrior(boolean b) {
    super.setUsePrior(b);
  }
}
