/*
 * Builds a fixed, ordered set of motif scorers over several sequence sets of one organism and
 * turns each motif into one tab-separated row of scores. The constructor reads the organism and
 * finder id from the properties, loads one motif finder per sequence set, and adds each scorer
 * together with its column label. Because key and scorers grow in step, getHeader and getScores
 * yield matching columns. The three group columns appear only when a group finder is given.
 */
package edu.soldelix.bglab.score;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.search.MarkovModel;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.search.MotifFinderFactory;
import edu.soldelix.bglab.util.NiceFormatter;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that creates many different motif significance scores.
 */
public class MotifFilter {

  /**
   * Passed as the hammingDistance argument, i.e. the degree of motif neighbors the conservation
   * and relative-entropy scorers take into account.
   */
  public static final int HD = 1;
  /**
   * Column labels, index-aligned with scorers; any scorer added without its label shifts every
   * later column.
   */
  protected final List<String> key;
  protected final List<Scorer> scorers;

  /**
   * Constructor assumes no groups are given, so the group scores are not computed.
   * 
   * @param properties
   * @param discardOverlaps
   */
  public MotifFilter(UberProperties properties, boolean discardOverlaps) {
    this(properties, (MotifFinder) null, discardOverlaps);
  }

  /**
   * @param properties
   * @param groupFinder finder for the group sequences, or null to skip the group scores
   * @param discardOverlaps
   */
  public MotifFilter(UberProperties properties, MotifFinder groupFinder, boolean discardOverlaps) {
    key = new ArrayList<String>();
    scorers = new ArrayList<Scorer>();
    GlobalParams.motifFileRoot();
    GlobalParams.geneFileRoot();
    String seqRoot = GlobalParams.seqFileRoot();
    String organism = properties.getProperty("seq.organism");
    String mfname = properties.getProperty("finder.id");
    String up800Seq = organism + "_up800Sequences";
    String upstreamSeq = organism + "_upstreamSequences";
    String genomeSeq = organism + "_entire_genome";
    String mRNASeq = organism + "_mRNASequences";
    String down500Seq = organism + "_down500Sequences";
    // All five finders share the finder id and sequence root and differ only in the file suffix
    // and the trailing length argument.
    MotifFinder up800MF = MotifFinderFactory.buildMFFromFile(mfname, seqRoot, up800Seq, 809);
    MotifFinder upstreamMF = MotifFinderFactory.buildMFFromFile(mfname, seqRoot, upstreamSeq, 0);
    MotifFinder genomeMF = MotifFinderFactory.buildMFFromFile(mfname, seqRoot, genomeSeq);
    MotifFinder mRNAMF = MotifFinderFactory.buildMFFromFile(mfname, seqRoot, mRNASeq, 0);
    MotifFinder down500MF = MotifFinderFactory.buildMFFromFile(mfname, seqRoot, down500Seq, 501);
    Print.println("up800MF have set geneLengths? " + up800MF.hasUniformGeneLengths() + " "
        + up800MF.getAvgGeneLength());
    Print.println("upstreamMF have set geneLengths? " + upstreamMF.hasUniformGeneLengths() + " "
        + upstreamMF.getAvgGeneLength());
    Print.println("genomeMF have set geneLengths? " + genomeMF.hasUniformGeneLengths() + " "
        + genomeMF.getAvgGeneLength());
    Print.println("mRNAMF have set geneLengths? " + mRNAMF.hasUniformGeneLengths() + " "
        + mRNAMF.getAvgGeneLength());
    Print.println("down500MF have set geneLengths? " + down500MF.hasUniformGeneLengths() + " "
        + down500MF.getAvgGeneLength());
    MarkovModel upstreamMM = new MarkovModel(upstreamMF);
    MarkovModel mRNAMM = new MarkovModel(mRNAMF);
    upstreamMM.setUseVarLen(true);
    mRNAMM.setUseVarLen(true);
    key.add("Sig upstr");
    // Genome is the background and upstream the group: the score is the -log2 Poisson tail
    // probability of the upstream count, given the genome-wide rate.
    scorers.add(new OccurrenceScorer(genomeMF, upstreamMF, discardOverlaps));    
    key.add("up::mRNA");
    // The first argument is the denominator finder, so for a single motif this is log2(P_upstream
    // / P_mRNA) under variable-length Markov models.
    scorers.add(new RatioScorer(mRNAMF, upstreamMF, discardOverlaps));
    key.add("up800::down500");
    scorers.add(new RatioScorer(down500MF, up800MF, discardOverlaps));
    key.add("N::E[N]");
    scorers.add(new MarkovMaxOrderScorer(genomeMF, discardOverlaps));
    key.add("up Cons");
    scorers.add(new ConservationRatioScorer(upstreamMF, discardOverlaps, HD));
    key.add("up IC");
    scorers.add(new ConservationICScorer(upstreamMF, discardOverlaps, HD));
    key.add("H(up||mRNA)");
    scorers.add(new RelativeEntropyScorer(mRNAMF, upstreamMF, discardOverlaps, HD));
    key.add("H(up800||down500");
    scorers.add(new RelativeEntropyScorer(down500MF, up800MF, discardOverlaps, HD));
    key.add("up800 KS");
    scorers.add(new KSScorer(up800MF, discardOverlaps));
    // The KS-group, coverage and group-IC scorers all need the group finder, so without one these
    // three columns are left out.
    if (groupFinder != null) {
      key.add("up800 groupKS");
      scorers.add(new KSGroupScorer(up800MF, groupFinder, discardOverlaps));
      key.add("up800 coverage");
      scorers.add(new CoverageScorer(up800MF, groupFinder, discardOverlaps));
      key.add("group IC");
      scorers.add(new ConservationICScorer(groupFinder, discardOverlaps, HD));
    }
    // Replaces the default usePrior of true; when discardOverlaps is false, computePrior returns
    // 0, so no wildcard prior is subtracted.
    for (int i = 0; i < scorers.size(); i++)
      scorers.get(i).setUsePrior(discardOverlaps);
  }

  /**
   * Each label is followed by a tab, including the last, matching the trailing tab that getScores
   * writes.
   */
  public String getHeader() {
    String s = "";
    for (int i = 0; i < key.size(); i++)
      s += key.get(i) + "\t";
    return s;
  }

  /**
   * Rescores the motif with every scorer on each call; the output has no caching here, and the
   * column order follows scorers.
   */
  public String getScores(Motif m) {
    String s = "";
    for (int i = 0; i < scorers.size(); i++)
      s += NiceFormatter.format(scorers.get(i).calculateScore(m)) + "\t";
    return s;
  }

}
