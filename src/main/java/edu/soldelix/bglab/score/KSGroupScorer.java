/*
 * Scores a motif by whether its hits sit at different positions within genes in the group than in
 * the whole organism, using a two-sample Kolmogorov-Smirnov test. The constructor requires both
 * finders to report uniform gene lengths, so that in-gene offsets are comparable. Each score
 * gathers hits from both finders, converts them to offsets inside their genes, sorts them, and
 * turns the KS probability into -(ln p + prior)/LOG_2.
 */
package edu.soldelix.bglab.score;

import edu.soldelix.bglab.io.FileWriters;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.FindResults;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.util.KS;
import edu.soldelix.bglab.util.MoreMath;

import java.util.Arrays;
import java.util.Iterator;

public class KSGroupScorer extends GroupScorer {
  /**
   * Shared by all instances. When true, the first scored Motif logs its positions and probability,
   * then the flag is cleared so later motifs are not logged.
   */
  static boolean debug = false;

  public KSGroupScorer(MotifFinder genomicFinder, MotifFinder groupFinder, boolean discardOverlaps) {
    super(genomicFinder, groupFinder, discardOverlaps, 5);

    if (!(genomicFinder.hasUniformGeneLengths() && groupFinder.hasUniformGeneLengths())) {
      throw new IllegalArgumentException("KSGroupScorer should not be used when gene lengths are not uniform!");
    }
  }

  public double calculateScore(Motif m) {
    FindResults groupFindResults = groupMF.findResults(m);
    FindResults organismFindResults = mf.findResults(m);

    double prior = computePrior(m);

    double score = calculateScore(groupMF, groupFindResults,  mf, organismFindResults, prior, m.length());

    if (debug) {
      debug = false;
      FileWriters.appendToProgressFile(getClass().getSimpleName()+": Scored: "+m+" as "+score);
    }

    return score;
  }

  protected double calculateScore(MotifFinder groupMf, FindResults groupFindResults, MotifFinder organismMf, FindResults organismFindResults, double prior, double motifLength) {
    // Sized by FindResults.size(), so the iterator is expected to yield exactly that many hits.
    int[] groupResultsPositions = new int[groupFindResults.size()];

    Iterator<Integer> findResultsIterator = groupFindResults.iterator(groupMf);
    int index = 0;

    while (findResultsIterator.hasNext()) {
      int hitPos = findResultsIterator.next();
      // getPositionInGene turns an absolute sequence position into an offset within its gene, so
      // hits from different genes share one scale.
      groupResultsPositions[index] = groupMf.getPositionInGene(hitPos);
      index++;
    }

    // Sorting gives the ordered samples whose empirical distributions the two-sample test
    // compares.
    Arrays.sort(groupResultsPositions);

    int[] organismResultsPositions = new int[organismFindResults.size()];

    findResultsIterator = organismFindResults.iterator(organismMf);
    int organismIndex = 0;

    while (findResultsIterator.hasNext()) {
      int hitPos = findResultsIterator.next();
      organismResultsPositions[organismIndex] = organismMf.getPositionInGene(hitPos);
      organismIndex++;
    }

    Arrays.sort(organismResultsPositions);

    double prob = KS.computeTwoSampleKS(groupResultsPositions, organismResultsPositions);
    // A KS probability of 0 is not clamped here, so Math.log yields negative infinity and the
    // score becomes positive infinity.
    double result = -(Math.log(prob) + prior)/MoreMath.LOG_2;

    if (debug) {
      FileWriters.appendToProgressFile(getClass().getSimpleName()+": groupResultsPositions(#="+groupResultsPositions.length+"): "+Arrays.toString(groupResultsPositions));
      FileWriters.appendToProgressFile(getClass().getSimpleName()+": organismResultsPositions(#="+organismResultsPositions.length+"): "+Arrays.toString(organismResultsPositions));
      FileWriters.appendToProgressFile(getClass().getSimpleName()+": prob: "+prob);
    }

    return result;
  }

  public double calculateScore(MotifList ml) {
    // A motif list is scored like one motif, using the hits that findResults returns for the whole
    // list.
    return calculateScore(groupMF, groupMF.findResults(ml), mf, mf.findResults(ml), computePrior(ml), ml.avgLength());
  }
}
