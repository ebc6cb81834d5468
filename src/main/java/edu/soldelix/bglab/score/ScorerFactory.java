package edu.soldelix.bglab.score;

import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.search.MotifFinderFactory;

import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * Builds scorers to identify interesting motifs
 */
public class ScorerFactory {

  /**
   * Scorer names are given relative to this package; the trailing dot joins them.
   */
  public static final String SCORER_PACKAGE = "edu.soldelix.bglab.score.";

  /**
   * Create a Scorer from scratch. MotifFinders must be supplied.
   */
  public static GroupScorer buildGroupScorer(String scorerClassName, MotifFinder mf,
      MotifFinder groupMF, boolean discardOverlaps) {
    // Get the class and its constructor arguments.
    scorerClassName = SCORER_PACKAGE + scorerClassName;
    // Only classes with a public (MotifFinder, MotifFinder, boolean) constructor can be built
    // here, so scorers that also need an int, such as RelativeEntropyScorer, fail. The Boolean
    // argument is unboxed to match boolean.class.
    Class<?>[] argClasses1 = new Class[] {MotifFinder.class, MotifFinder.class, boolean.class};
    Object[] args = new Object[] {mf, groupMF, discardOverlaps};
    // Create Scorer.
    GroupScorer scorer = null;
    try {
      Class<?> finderClass1 = Class.forName(scorerClassName);
      Constructor<?> constructor1 = finderClass1.getConstructor(argClasses1);
      scorer = (GroupScorer)constructor1.newInstance(args);
    } catch (Exception e) {
      throw new RuntimeException("Couldn't create group scorer.", e);
    }

    return scorer;
  }

  /**
   * Create a Scorer whose group MotifFinder is built from the given gene indices.
   * 
   * @param scorerClassName the classname; class is assumed to be in the same package
   * @param mfClassName class name of MotifFinder to use
   * @param seqRoot sequence file directory
   * @param seqID sequence ID
   * @param geneLength length to set all genes to (or 0 to retain original length)
   * @param group indices of the group genes
   * @param discardOverlaps whether or not to discard overlapping sites
   */
  public static GroupScorer buildGroupScorer(String scorerClassName, String mfClassName,
      String seqRoot, String seqID, int geneLength, int[] group, boolean discardOverlaps) {
    MotifFinder mf = MotifFinderFactory.buildMFFromFile(mfClassName, seqRoot, seqID, geneLength);
    // The group finder is built from the same sequence file, restricted to the given gene indices.
    MotifFinder groupMF =
        MotifFinderFactory.buildGroupMFFromFile(mfClassName, seqRoot, seqID, geneLength, group);
    return buildGroupScorer(scorerClassName, mf, groupMF, discardOverlaps);
  }

  /**
   * Create a Scorer from scratch where the group MotifFinder is found from a file (not given).
   * 
   * @param scorerClassName the classname; class is assumed to be in the same package
   * @param mfClassName class name of MotifFinder to use
   * @param seqRoot sequence file directory
   * @param seqID sequence ID
   * @param geneLength length to set all genes to (or 0 to retain original length)
   * @param groupPath can be a .txt, .raw, .fasta or .FASTA file
   * @param geneIDFile only needed for .txt group files
   * @param discardOverlaps whether or not to discard overlapping sites
   * @throws UnknownGeneException when a gene in a .txt group file is not known
   */
  public static GroupScorer buildGroupScorer(String scorerClassName, String mfClassName,
      String seqRoot, String seqID, int geneLength, String groupPath, String geneIDFile,
      boolean discardOverlaps) throws UnknownGeneException {
    GroupScorer scorer = null;
    // Splits after the last '/'; for example, "groups/set.raw" gives root "groups/" and file
    // "set.raw".
    int dirEnd = groupPath.lastIndexOf('/') + 1;
    String groupRoot = groupPath.substring(0, dirEnd);
    String groupFile = groupPath.substring(dirEnd, groupPath.length());
    if (groupFile.endsWith(".txt")) {
      try {
        // An UnknownGeneException passes through; only IOException is wrapped.
        int[] group = FileReaders.readGenes(groupPath, geneIDFile);
        scorer =
            buildGroupScorer(scorerClassName, mfClassName, seqRoot, seqID, geneLength, group,
                discardOverlaps);
      } catch (IOException e) {
        throw new RuntimeException(groupFile + " is not in the " + groupRoot
            + " directory, or something is wrong with the file.", e);
      }
    } else if (groupFile.endsWith(".raw")) {
      // Drops the 4-character ".raw" extension. The group finder gets no gene length.
      String groupID = groupFile.substring(0, groupFile.length() - 4);
      MotifFinder mf = MotifFinderFactory.buildMFFromFile(mfClassName, seqRoot, seqID, geneLength);
      MotifFinder groupMF = MotifFinderFactory.buildMFFromFile(mfClassName, groupRoot, groupID);
      scorer = buildGroupScorer(scorerClassName, mf, groupMF, discardOverlaps);
    } else if (groupFile.endsWith(".fasta") || groupFile.endsWith(".FASTA")) {
      // Any class name containing "KS" is rejected, including OccurrenceKSScorer.
      if (scorerClassName.indexOf("KS") >= 0) {
        throw new IllegalArgumentException("KS-based scorers cannot be used with fasta files.");
      } else {
        // Drops the 6-character ".fasta" or ".FASTA" extension.
        String groupID = groupFile.substring(0, groupFile.length() - 6);
        MotifFinder mf =
            MotifFinderFactory.buildMFFromFile(mfClassName, seqRoot, seqID, geneLength);
        MotifFinder groupMF =
            MotifFinderFactory.buildMFFromFastaFile(mfClassName, groupPath, groupID);
        scorer = buildGroupScorer(scorerClassName, mf, groupMF, discardOverlaps);
        // A fasta group is its own sequence set, so the occurrence score pools its counts and
        // positions with the background ones.
        scorer.setSeparateMotifFinders(true);
      }
    } else
      throw new IllegalArgumentException(
          "Group file must have a .txt, .raw, .fasta or .FASTA extension.");

    return scorer;
  }
}
