package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.util.Binomial;
import edu.soldelix.bglab.util.SoftValueHashMap;

/**
 * Base class for scorers.
 * 
 * Score motifs to identify statistically significant motifs.
 */
public abstract class Scorer {

  /**
   * Cache map that counts puts, hits and misses, and prints the counters whenever their sum is a
   * multiple of 1000.
   */
  public class ScoreSoftValueHashMap extends SoftValueHashMap<Motif, Double> {

    private static final long serialVersionUID = 1L;
    private final Object owningObject;
    private int putCtr = 0;
    private int successfulGetCtr = 0;
    private int unsuccessfulGetCtr = 0;

    private ScoreSoftValueHashMap(Object owningObject) {
      this.owningObject = owningObject;
    }

    @Override
    public Double get(final Object key) {
      final Double score = super.get(key);
      if (score != null)
        incrementSuccessfulGetCtr();
      else
        incrementUnsuccessfulGetCtr();
      return score;
    }

    private void incrementSuccessfulGetCtr() {
      successfulGetCtr++;
      printStatus();
    }

    private void incrementUnsuccessfulGetCtr() {
      unsuccessfulGetCtr++;
      printStatus();
    }

    private void printStatus() {
      final long total = putCtr + successfulGetCtr + unsuccessfulGetCtr;
      if (total % 1000 == 0)
        System.out.println(this.owningObject + " putCtr: " + putCtr + " successfulGetCtr: "
            + successfulGetCtr + " unsuccessfulGetCtr: " + unsuccessfulGetCtr);
    }

    @Override
    public Double put(final Motif key, final Double value) {
      final Double oldValue = super.put(key, value);
      putCtr++;
      // Each put cancels one miss, treating it as the fill of a key whose get just failed. The
      // miss counter therefore counts lookups never filled, and a put leaves the printed total
      // unchanged.
      unsuccessfulGetCtr--;
      printStatus();
      return oldValue;
    }
  }

  protected int lookupCount;
  protected MotifFinder mf;

  /**
   * Status lines name the owning scorer through its toString.
   */
  protected final SoftValueHashMap<Motif, Double> motifScoreCache =
      new ScoreSoftValueHashMap(this);

  protected boolean usePrior;

  /**
   * Calculate the amount of information in a single Alphabet character.
   * 
   * @param c
   * @return
   */
  public static double baseEntropy(char c, Alphabet alf) {
    // Returns log2 of the expansion size; for example, 3 gives 1.5849.... Sizes outside 1 to 4
    // give -1.
    int expSize = alf.expansionOf(c).length;
    switch (expSize) {
      case 1:
        return 0.0;
      case 2:
        return 1;
      case 3:
        return 1.584962500721156;
      case 4:
        return 2.0;
      default:
        return -1;
    }
  }

  /**
   * Compute adjustment for wildcards.
   * 
   * @param m
   * @return
   */
  private static double computeScalingFactor(Motif m) {
    // Product of Binomial.choose(4, k) over the characters, k being each character's expansion
    // size. It starts at 1, so an empty sequence gives 1. With choose(4,1)=4 and choose(4,2)=6,
    // one single and two double characters give 4 * 6 * 6 = 144.
    char[] bases = m.getSequence().toCharArray();
    double count = 1; // Total possible sequence matches
    Alphabet alf = m.getAlphabet();
    for (char element : bases) {
      double fac = Binomial.choose(4, alf.expansionOf(element).length);
      count *= fac;
    }
    return count;
  }

  /**
   * Construct this scorer.
   */
  protected Scorer(MotifFinder finder, boolean discardOverlaps, int wildcardOptimizationCutoff) {
    // The finder is changed in place, so scorers sharing one finder share these two settings and
    // the last one constructed wins. Priors are on by default.
    mf = finder;
    mf.setDiscardOverlaps(discardOverlaps);
    mf.setWildcardOptimization(wildcardOptimizationCutoff);
    usePrior = true;
    lookupCount = 0;
  }

  /**
   * Implement this to quantify the significance of the given motif.
   * 
   * @param m
   * @return
   */
  public abstract double calculateScore(Motif m);

  /**
   * Implement this to quantify the significance of a group of motifs.
   * 
   * @param groupMotifs
   * @return
   */
  public abstract double calculateScore(MotifList groupMotifs);

  /**
   * @param m1
   * @param m2
   * @return
   */
  public double computePhi(Motif m1, Motif m2) {
    // Phi is measured against this scorer's current finder.
    return new MaximalMatcher(m1, m2, mf).computePhi();
  }

  public double computePhi(Motif m1, MotifList m2) {
    return new MaximalMatcher(m1, m2, mf).computePhi();
  }

  public double computePhi(MotifList m1, MotifList m2) {
    return new MaximalMatcher(m1, m2, mf).computePhi();
  }

  /**
   * Compute a prior estimate: the log of the number of sequences the motif's wildcards can
   * represent, averaged with the count for the first half when reverse complements are used.
   * 
   * @param m the motif
   * @return the estimated prior
   */
  public double computePrior(Motif m) {
    // The prior is the natural log of the scaling factor. With reverse complement, counts 144 and
    // 12 average to 78, giving ln 78.
    if (!usePrior)
      return 0.0;
    double count = computeScalingFactor(m);
    if (m.useRevComp()) { // Average with the count for the first half
      double palindromeCount;
      palindromeCount = computeScalingFactor(m.getFirstHalf());
      count = (count + palindromeCount) / 2.0;
    }
    return Math.log(count);
  }

  public double computePrior(final MotifList ml) {
    if (!usePrior)
      return 0.0;
    // Raw counts are averaged, not their logs: the mean of e^prior is taken before the log. An
    // empty list gives NaN when priors are on.
    double sum = 0;
    for (int i = 0; i < ml.size(); i++)
      sum += Math.exp(computePrior(ml.get(i)));
    return Math.log(sum / ml.size());
  }

  public boolean getDiscardOverlaps() {
    return mf.getDiscardOverlaps();
  }

  public int getLookupCount() {
    return lookupCount;
  }

  public MotifFinder getMotifFinder() {
    return mf;
  }

  public boolean getUsePrior() {
    return usePrior;
  }

  public void setDiscardOverlaps(boolean b) {
    mf.setDiscardOverlaps(b);
  }

  /**
   * Set motif finder; does not change wildcard optimization.
   * 
   * @param newMF
   */
  public void setMotifFinder(MotifFinder newMF) {
    // The new finder keeps its own discard-overlaps and wildcard settings; this scorer's settings
    // are not applied to it.
    mf = newMF;
  }

  public final double setScore(Motif m) {
    double score = calculateScore(m);
    // The score is tagged with the runtime class's simple name.
    m.setScore(score, this.getClass().getSimpleName());
    return score;
  }

  public final double setScore(MotifList m) {
    m.setScore(calculateScore(m));
    return m.getScore();
  }

  /**
   * Scores the given motifs and stores the score in each motif.
   * 
   * @param m motifs to score
   */
  public final void setScores(Motif[] m) {
    for (Motif element : m)
      element.setScore(calculateScore(element), this.getClass().getSimpleName());
  }

  /**
   * Scores the given {@link MotifList}s and stores the score in each list.
   * 
   * @param ml motif lists to score
   */
  public final void setScores(MotifList[] ml) {
    for (MotifList element : ml)
      element.setScore(calculateScore(element));
  }

  public void setUsePrior(boolean b) {
    usePrior = b;
  }

}
