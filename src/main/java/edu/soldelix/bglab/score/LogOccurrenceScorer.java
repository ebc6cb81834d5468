/*
 * Scores a motif by comparing a damped hit count in the group against the genomic rate, where each
 * gene contributes the log of one plus its hit count rather than the raw count. logCount builds
 * these sums for each finder. calculateScore turns them into a Poisson probability over a damped
 * number of possible positions and reports -(ln p + prior)/LOG_2.
 */
package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.FindResults;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.util.MoreMath;
import edu.soldelix.bglab.util.Poisson;

import java.util.Iterator;

public class LogOccurrenceScorer extends OccurrenceScorer {
  public static final int WOC = 5;

  public LogOccurrenceScorer(MotifFinder genomicFinder, MotifFinder groupFinder, boolean discardOverlaps) {
    super(genomicFinder, groupFinder, discardOverlaps);
  }

  protected double calculateScore(double groupCount, double totalCount, double prior, int length) {
    // Start positions per gene for a motif of this length; for example, an average length of 1000
    // and a motif length of 8 give 993.
    double motifsPerGene = mf.getAvgGeneLength() - length + 1.0;
    double motifsPerGroupGene = groupMF.getAvgGeneLength() - length + 1.0;

    // Rate per damped position: the genomic damped count divided by the gene count times the
    // transformed positions per gene.
    double motifProbability = totalCount / (mf.getGeneCount() * transform(motifsPerGene));

    if (separateMotifFinders) {
      // With separate finders, the group's hits and positions are pooled into the background rate
      // as well.
      totalCount += groupCount;
      double totalMotifs = mf.getGeneCount() * transform(motifsPerGene) + groupMF.getGeneCount() * transform(motifsPerGroupGene);
      motifProbability = totalCount / (totalMotifs);
    }

    // No genomic hits gives the lowest possible score.
    if (motifProbability == 0) {
      return Double.NEGATIVE_INFINITY;
    } else {
      // The trial count is truncated to an int, while the damped group count is rounded.
      int groupTrialCount = (int) (groupMF.getGeneCount() * transform(motifsPerGroupGene));
      double prob = Poisson.cumProb(groupTrialCount, (int) Math.round(groupCount), motifProbability);

      if (prob == 0) {
        prob = Double.MIN_VALUE;
      }

      double result = -(Math.log(prob) + prior)/MoreMath.LOG_2;
      return result;
    }
  }

  public double calculateScore(Motif m) {
    // A single motif uses strippedLength, while a list uses its rounded average length.
    return calculateScore(logCount(groupMF, m), logCount(mf, m), computePrior(m), m.strippedLength());
  }

  public double calculateScore(MotifList ml) {
    // An empty list scores negative infinity, the same as a motif that is never found.
    if (ml.size() == 0) {
      return Double.NEGATIVE_INFINITY;
    } else {
      return calculateScore(logCount(groupMF, ml), logCount(mf, ml), computePrior(ml), (int) Math.round(ml.avgLength()));
    }
  }

  protected double logCount(MotifFinder finder, Motif m) {
    double result = 0.0;
    FindResults findResults = finder.findResults(m);
    // Starting at -1 means the first hit always opens a gene. The transform(0) added at that point
    // contributes 0, since ln 1 is 0.
    int lastGene = -1;
    int geneCount = 0;

    Iterator<Integer> findResultsIterator = findResults.iterator(finder);

    while (findResultsIterator.hasNext()) {
      int hitPos = findResultsIterator.next();
      int gene = finder.getGeneIDOf(hitPos);

      // Counts runs of consecutive hits in the same gene, so hits must arrive grouped by gene, and
      // a gene met again later is added as a new run. Example: hits in genes 4, 4, 4, 7 add
      // transform(3) and then transform(1).
      if (gene != lastGene) {
        result += transform(geneCount);
        lastGene = gene;
        geneCount = 0;
      }
      geneCount++;
    }

    // count the hits of the last gene
    result += transform(geneCount);

    return result;
  }

  protected double logCount(MotifFinder finder, MotifList ml) {
    double result = 0.0;

    for (int i=0; i<ml.size(); i++) {
      result += logCount(finder, ml.get(i));
    }

    return result;
  }

  protected double transform(double d) {
    return Math.log(d + 1.0)/MoreMath.LOG_2;
  }
}
