/*
 * Converts each FASTA file in the genomes directory whose name fully matches the regular
 * expression in the first argument into pipeline input files. Those files are a sequence file with
 * one sequence per line, a tab-separated identifier-to-line-number file, empty regulon and
 * regulon-motif lists, and a .param file. Records are first parsed into an in-memory list plus a
 * case-insensitive map from every identifier to its position in that list, and duplicate primaries
 * and synonyms are resolved against both as each record arrives. Only after a whole file is read
 * are records written in list order, so the identifier file's one-based numbers point at lines of
 * the sequence file. A fixed gene length at the end of the file name changes sequence truncation,
 * seq.gene.length and the chosen scorer. Once each file's outputs are closed, SynonymChecker is
 * run on the file-name prefix before the last underscore.
 */
package edu.soldelix.bglab.io;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.util.MiscUtils;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.Stopwatch;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads input FASTA files from the
 * <code>GlobalParams.root() + FASTA/genomes</code> directory and creates BeamSuits input files
 * in the <code>GlobalParams.root() + data</code> directory structure including needed .param
 * files.
 *
 * Handles the following input header lines:
 *
 * <ul>
 * <li>>identifier[, synonym...] ignored description</li>
 * <li>>identifier[, synonym...] : ignored description</li>
 * <li>>identifier[, synonym...] ; ignored description</li>
 * <li>>identifier[, synonym...] | ignored description</li>
 * </ul>
 *
 * Every token of the header line separated by one of these characters, spaces or tabs is
 * treated as an identifier; the first one is the primary identifier.
 */
public class OrganismLoader {

  /**
   * Holds one kept record: its identifiers with the primary at index 0, and its sequence, which
   * may be empty after validation. Both are changed in place by later duplicates, and records are
   * never removed or reordered, so indices stored in the map stay valid.
   */
  private static class FastaRecord {
    /**
     * Synonyms can be removed from this list when a later record claims them as its primary; the
     * primary itself is never removed, so index 0 stays valid.
     */
    public List<String> geneIds;
    /**
     * Replaced when a later record with the same primary identifier carries a strictly longer
     * sequence.
     */
    public String sequence;

    public FastaRecord(List<String> geneIds, String sequence) {
      this.geneIds = geneIds;
      this.sequence = sequence;
    }
  }

  /**
   * Matched as "_keyword_" inside the file name; any hit marks the file as RNA and turns off
   * reverse-complement use in the param file.
   */
  private static final String[] rnaKeyWords = {"3prime", "5prime", "CDS", "pre-mRNA", "introns"};

  /**
   * Applied to the organism name (the file name without extension). For "Ecoli_K12_fixed500",
   * group 1 is "500"; a name with anything after the digits does not match.
   */
  private static final Pattern fixedGeneLengthGrabber = Pattern.compile("^.*fixed([0-9]+)$");

  // e.g., ">UPSTREAM1232 (dddd_1010) caaaae ccccca"
  private static final Pattern UPSTREAMLabel = Pattern.compile("^>UPSTREAM[0-9]{4} [(]([^)]+)[)].*");

  /**
   * Loads the organisms whose FASTA file names match a given pattern.
   * 
   * Format of FASTA Input file:
   * <ol>
   * <li>On a line starting with "&gt;", the first token up to a separator character is considered
   * to be the primary gene identifier; the following tokens are synonyms.
   * <li>Multiple FASTA records can have the same primary gene identifier; the longest sequence
   * will be used.
   * <li>A FASTA record can have more than one gene identifier in the form:
   * "> my gene | description, stuff;"
   * <li>Short sequences (&lt;= length 5) are considered to be illegal, probably a comment line,
   * and are replaced by an empty sequence.
   * </ol>
   * 
   * @param args (filenameRegexPattern)
   * @throws Exception
   */
  public static void main(String[] args) throws Exception {
    // Times all files together; the elapsed time is printed once at the end.
    Stopwatch timer = new Stopwatch();
    timer.start();

    File genomeDir = new File(GlobalParams.root() + "FASTA/genomes");
    // Only regular files whose whole name matches args[0] are taken, since String.matches needs a
    // full match. A missing args[0] fails here with an index exception when the filter is built.
    File[] files = genomeDir.listFiles(new FileFilter() {
      private final String legitFastaFilePattern = args[0];

      @Override
      public boolean accept(File file) {
        boolean accepted = false;
        String name = file.getName();
        if (file.isFile()) {
          accepted = name.matches(legitFastaFilePattern);
        }
        return accepted;
      }
    });
    // listFiles returns null when the directory does not exist or cannot be read, so both that
    // case and an empty match end the run before any output is written.
    if (files == null || files.length == 0) {
      throw new IllegalArgumentException("No files matched the regular expression pattern passed in: " + args[0]);
    }

    // On any given header line, the FIRST identifier is taken as "the" ID; duplicates across
    // records are resolved below.
    int fixedGeneLengthCount = 0;
    int truncatedGeneLengthCount = 0;
    for (File fastaInputFile : files) {
      String fileName = fastaInputFile.getName();

      // For "Ecoli_K12_fixed500.fasta", the last underscore ends "Ecoli_K12", the
      // genus-and-species prefix. Names without any underscore are skipped with a message.
      int genusAndSpeciesIdentifierEndPos = fileName.lastIndexOf('_');
      if (genusAndSpeciesIdentifierEndPos != -1) {

        /* genusAndSpecies used by SynonymChecker later on */
        String genusAndSpecies = fileName.substring(0, genusAndSpeciesIdentifierEndPos);
        // The organism name keeps everything before the last dot, with spaces turned into
        // underscores, and becomes the stem of all five output file names.
        String organism = fileName.substring(0, fileName.lastIndexOf(".")).replaceAll(" ", "_");

        Print.println("Processing \"" + fileName + "\":");

        int fixedGeneLength = MotifFinder.UNEQUAL_GENE_LENGTHS; // default of 0 denotes that SCOPE should not force genes to be the
        // same length
        Matcher matcher = fixedGeneLengthGrabber.matcher(organism);
        if (matcher.matches()) {
          // Counted per file for the closing summary about which param files got the KS scorer.
          ++fixedGeneLengthCount;
          fixedGeneLength = Integer.parseInt(matcher.group(1));
          Print.println("Determined from filename that this data should all be fixed length sequences of length: "
              + fixedGeneLength);
        }

        String seqFileName = organism + "_upstreamSequences.raw";
        String geneIDsFileName = organism + "_IDs.txt";
        String regulonFileName = organism + "_regulons.txt";
        String regulonMotifFileName = organism + "_regulon_motifs.txt";
        String paramFileName = organism + ".param";

        // Each writer overwrites any existing file of that name. The regulon and regulon-motif
        // writers are only opened and closed, so those files end up empty.
        FileWriter seqOut = new FileWriter(GlobalParams.root() + "data/genomes/" + seqFileName);
        FileWriter geneIDsOut = new FileWriter(GlobalParams.root() + "data/geneLists/" + geneIDsFileName);
        FileWriter regulonOut = new FileWriter(GlobalParams.root() + "data/geneLists/" + regulonFileName);
        FileWriter regulonMotifOut = new FileWriter(GlobalParams.root() + "data/motifLists/" + regulonMotifFileName);
        FileWriter paramOut = new FileWriter(GlobalParams.root() + "data/params/" + paramFileName);

        Print.println("Writing \"" + GlobalParams.root() + "data/genomes/" + seqFileName + "\", " + "\""
            + GlobalParams.root() + "data/geneLists/" + geneIDsFileName + "\", " + "\"" + GlobalParams.root()
            + "data/geneLists/" + regulonFileName + "\", " + "\"" + GlobalParams.root() + "data/motifLists/"
            + regulonMotifFileName + "\", and " + "\"" + GlobalParams.root() + "data/params/" + paramFileName
            + "\".\n");

        // first line should look like:
        // >gene ID information comments
        // followed by one or more line of sequence data.

        /* LineNumberReader strips off "\n" */
        // Read the data from the FASTA file and write it back out to the process formats in the proper
        // order, filtering out duplicates and bad records:
        LineNumberReader lineReader = new LineNumberReader(new FileReader(fastaInputFile.getPath()));
        // Per-file counters, reported only in the statistics block after the file is read.
        int nonDnaSequenceDataCount = 0;
        int shortSequenceDataCount = 0;
        int rejectedDuplicateGeneCount = 0;
        int rejectedDuplicateSynonymCount = 0;
        int rejectedPreviousSynonymCount = 0;
        int duplicatePrimaryIdSequenceLongerReplacementCount = 0;
        int duplicatePrimaryIdSequenceNotLongerDiscardedCount = 0;
        int inputFileFastaRecordCount = 0;
        // Maps every kept identifier, case-insensitively, to the position of its record in
        // fastaRecords, so "yfgA" and "YFGA" count as the same gene.
        SortedMap<String, Integer> fastaRecordIndices = new TreeMap<>(MiscUtils.caseInsensitiveStringComparator);
        List<FastaRecord> fastaRecords = new ArrayList<>();
        // Priming read: the inner sequence loop below stops on the next header and leaves it in
        // line, so the outer loop reads a new line itself only when it skips one.
        String line = lineReader.readLine();
        // Sequences are checked case-insensitively against the lowercased characters of the full
        // alphabet.
        String legalCharactersForDNA = Alphabet.FULL.getCharacters().toLowerCase();
        while (line != null) {
          if (line.startsWith(">")) {
            ++inputFileFastaRecordCount;
            // Allow for common synonym separator characters in the FASTA header line:
            String[] geneIdsRaw = line.substring(1).split("[|;:, \t]");
            List<String> geneIds = new ArrayList<>();
            SortedSet<String> geneIdsSet = new TreeSet<>(MiscUtils.caseInsensitiveStringComparator);
            for (int idIndex = 0; idIndex < geneIdsRaw.length; idIndex++) {
              // Skip blank identifiers and identifiers repeated on the same header line:
              String geneId = geneIdsRaw[idIndex];
              if (geneId != null) {
                geneId = geneId.trim();
                // Repeats within one header are compared case-insensitively, and the first
                // spelling seen is the one kept.
                if (geneId.length() != 0 && !geneIdsSet.contains(geneId)) {
                  geneIdsSet.add(geneId);
                  geneIds.add(geneId);
                }
              }
            }
            // A header with no identifier is logged, and its sequence lines are then reported one
            // by one as lines not starting with '>'.
            if (geneIds.size() == 0) {
              Print.println("line " + lineReader.getLineNumber()
                  + ": Misunderstood FASTA comment line - no gene identifier seen at fasta input record "
                  + inputFileFastaRecordCount);
              line = lineReader.readLine();
            } else {
              StringBuilder sb = new StringBuilder();
              // Joins the trimmed, non-blank lines up to the next header or end of file; line is
              // left holding that header or null.
              while ((line = lineReader.readLine()) != null && !line.startsWith(">")) {
                line = line.trim();
                if (line.length() > 0) {
                  sb.append(line);
                }
              }
              String sequence = sb.toString();
              // Order matters: a non-DNA sequence is emptied before the length checks, and an
              // empty sequence, e.g. from a header with no data lines, counts as too short.
              // Emptied records are still kept, so their identifiers stay listed.
              if (!Pattern.matches("^[" + legalCharactersForDNA + "]*$", sequence.toLowerCase())) {
                ++nonDnaSequenceDataCount;
                Print.println("line " + lineReader.getLineNumber() + ": Non-DNA Sequence info for "
                    + Arrays.toString(geneIds.toArray()) + " at fasta input record " + inputFileFastaRecordCount
                    + " Bad sequence data: " + sequence);
                sequence = "";
              } else if (sequence.length() <= 5) {
                ++shortSequenceDataCount;

                Print.println("line " + lineReader.getLineNumber() + ": Too short sequence" + " info for "
                    + Arrays.toString(geneIds.toArray()) + " at fasta input record " + inputFileFastaRecordCount
                    + " Substring of sequence data: " + sequence.substring(0, Math.min(100, sequence.length())));
                sequence = "";
              } else if (fixedGeneLength != MotifFinder.UNEQUAL_GENE_LENGTHS && sequence.length() != fixedGeneLength) {
                Print.println("line " + lineReader.getLineNumber()
                    + ": incorrect sequence length found, at fasta input record " + inputFileFastaRecordCount
                    + ": " + Arrays.toString(geneIds.toArray())
                    + ". Length is different than 'fixed' sequence length which is supposed to be: "
                    + fixedGeneLength + " but was " + sequence.length() + ".");
                if (sequence.length() > fixedGeneLength) {
                  ++truncatedGeneLengthCount;
                  sequence = sequence.substring(Math.max(0, sequence.length() - fixedGeneLength));
                }
              }

              String geneId = geneIds.get(0);
              Integer previousRecordIndex = null;
              // By default the record is appended, so its index will be the current list size. A
              // merge with an earlier record having the same primary redirects it to that record's
              // index.
              boolean okayToAddRecord = true;
              int fastaRecordInsertIndex = fastaRecords.size();
              // Walks the identifiers from last to first, so removing one at geneIdIndex never
              // shifts those still to be checked, and the primary at index 0 is seen last.
              for (int geneIdIndex = geneIds.size() - 1; geneIdIndex >= 0; geneIdIndex--) {
                geneId = geneIds.get(geneIdIndex);
                previousRecordIndex = fastaRecordIndices.get(geneId);
                if (previousRecordIndex != null) {
                  FastaRecord previousRecord = fastaRecords.get(previousRecordIndex);
                  Print.println("line " + lineReader.getLineNumber()
                      + ": duplicate gene identifier, at fasta input record " + inputFileFastaRecordCount + ": "
                      + Arrays.toString(geneIds.toArray()) + ". gene identifier '" + geneId
                      + "' previously found at fasta input record " + previousRecordIndex
                      + " which has these geneIds: " + Arrays.toString(previousRecord.geneIds.toArray()) + ". "
                      + " Do the sequences match? " + sequence.equals(previousRecord.sequence) + " Sizes: old="
                      + previousRecord.sequence.length() + " new=" + sequence.length() + " Partial old sequence: "
                      + previousRecord.sequence.substring(0, Math.min(50, previousRecord.sequence.length()))
                      + " Partial new sequence: " + sequence.substring(0, Math.min(50, sequence.length())));
                  // Each branch that removes from geneIds needs the current duplicate to be a
                  // synonym, so the current primary is never removed and geneIds keeps at least
                  // one entry.
                  boolean currentRecordDuplicateIdIsPrimary = geneIdIndex == 0;
                  boolean previousRecordDuplicateIdIsPrimary = previousRecord.geneIds.get(0).equalsIgnoreCase(geneId);
                  // Same primary on both sides: the records merge into the earlier one, which
                  // keeps its own identifiers. It takes the new sequence only if that is strictly
                  // longer; equal lengths keep the old one.
                  if (currentRecordDuplicateIdIsPrimary && previousRecordDuplicateIdIsPrimary) {
                    okayToAddRecord = false;
                    ++rejectedDuplicateGeneCount;
                    fastaRecordInsertIndex = previousRecordIndex;
                    if (sequence.length() > previousRecord.sequence.length()) {
                      previousRecord.sequence = sequence;
                      ++duplicatePrimaryIdSequenceLongerReplacementCount;
                      Print.println(
                          "Because the duplicate record's sequence is longer, it is replacing the original record's sequence");
                    } else {
                      ++duplicatePrimaryIdSequenceNotLongerDiscardedCount;
                      Print.println(
                          "Because the duplicate record's sequence is not longer, this sequence will be discarded");
                    }
                  } else if (currentRecordDuplicateIdIsPrimary) {
                    // The new record's primary wins over an earlier synonym, which is stripped
                    // from the earlier record; its map entry is repointed further down.
                    ++rejectedPreviousSynonymCount;
                    previousRecord.geneIds.removeIf(geneId::equalsIgnoreCase);
                  } else if (previousRecordDuplicateIdIsPrimary) {
                    // An earlier primary wins over a new synonym, so the synonym is dropped from
                    // the current record only.
                    ++rejectedDuplicateSynonymCount;
                    geneIds.remove(geneIdIndex);
                  } else if (previousRecord.geneIds.get(0).equalsIgnoreCase(geneIds.get(0))) {
                    // Both records have the same primary and merge, so the synonym stays with the
                    // earlier one.
                    ++rejectedDuplicateSynonymCount;
                    geneIds.remove(geneIdIndex);
                  } else {
                    // A synonym shared by records with different primaries is removed from both,
                    // so neither record lists it in the ID file.
                    ++rejectedPreviousSynonymCount;
                    previousRecord.geneIds.removeIf(geneId::equalsIgnoreCase);
                    ++rejectedDuplicateSynonymCount;
                    geneIds.remove(geneIdIndex);
                  }
                }
              }
              if (geneIds.size() > 0) {
                if (okayToAddRecord) {
                  fastaRecords.add(new FastaRecord(geneIds, sequence));
                }
                // Guards against an index outside the list; an appended record sits at size minus
                // one, and a merge target is an existing index.
                if (fastaRecordInsertIndex >= fastaRecords.size()) {
                  throw new RuntimeException("line " + lineReader.getLineNumber()
                      + ": Something is wrong! fastaRecordInsertIndex(" + fastaRecordInsertIndex
                      + ") >= fastaRecords.size() (" + fastaRecords.size()
                      + "). okayToAddRecord: " + okayToAddRecord);
                }
                // Each surviving identifier, including synonyms of a merged duplicate, now points
                // at the record it was assigned to, overwriting any earlier index for that name.
                for (String g : geneIds) {
                  fastaRecordIndices.put(g, fastaRecordInsertIndex);
                }
              }
            }
          } else {
            // Lines outside a record, such as text before the first header or data after an
            // identifier-less header, are reported and skipped.
            Print.println("Line " + lineReader.getLineNumber()
                + " did not start with '>' as expected: " + line);
            line = lineReader.readLine();
          }
        }

        // List order fixes output order. Record i's identifiers are written with number i+1, and
        // its sequence becomes line i+1 of the raw file, with empty sequences written as blank
        // lines to keep the numbering aligned.
        for (int fastaRecordIndex = 0; fastaRecordIndex < fastaRecords.size(); fastaRecordIndex++) {
          FastaRecord fastaRecord = fastaRecords.get(fastaRecordIndex);
          for (String geneId : fastaRecord.geneIds) {
            // Write out in one-based notation because it starts at index 1, not 0:
            geneIDsOut.write(geneId + "\t" + (fastaRecordIndex + 1) + "\n");
          }
          seqOut.write(fastaRecord.sequence);
          seqOut.write("\n");
        }

        // getLineNumber now equals the total number of lines read, since the reader is at end of
        // file; the identifier count is the number of distinct map keys.
        String stats = "\n\n**************************************************************\n" + "FASTA file '"
            + fileName + "' was " + lineReader.getLineNumber() + " lines long and contained "
            + inputFileFastaRecordCount + " FASTA records of which " + fastaRecords.size() 
            +" were successfully loaded with "+ fastaRecordIndices.size() +" identifiers (synonyms)." 
            + "\n" + shortSequenceDataCount + " records had tiny sequences too small to be used.\n"
            + truncatedGeneLengthCount + " records had too long sequences and were truncated.\n"
            + nonDnaSequenceDataCount + " records did not have sequence info.\n" + rejectedDuplicateGeneCount
            + " primary gene identifiers were duplicate and were dropped.\n" + rejectedDuplicateSynonymCount
            + " gene synonyms were duplicate with previous synonyms and were dropped.\n"
            + rejectedPreviousSynonymCount
            + " gene synonyms which had already been added had duplicates found later and were dropped.\n"
            + duplicatePrimaryIdSequenceLongerReplacementCount
            + " records had their sequences changed to a longer version found later in the FASTA file.\n"
            + duplicatePrimaryIdSequenceNotLongerDiscardedCount
            + " records had their sequences discarded because a longer version was found earlier in the FASTA file.\n";
        Print.println(stats);

        // The organism and sequence file name go into the seq.* keys; file names are written
        // without their data subdirectories.
        paramOut.write("" 
            + "#\n" 
            + "#\tParameters for " + organism + "\n"
            + "#\n" 
            + "#\tThis file and the files referenced below were created using\n" 
            + "#\tedu.dartmouth.bglab.io.OrganismLoader.\n"
            + "#\n" 
            + "\n" 
            + "\n" 
            + "########################## sequence params ###########################\n" 
            + "\n" 
            + "seq.organism = " + organism + "\n"
            + "\n" 
            + "seq.id = " + seqFileName + "\n" 
            + "\n" );

        // Unequal-length files get seq.gene.length 0 and, further down, OccurrenceScorer;
        // fixed-length files get the parsed length and OccurrenceKSScorer.
        if (fixedGeneLength == MotifFinder.UNEQUAL_GENE_LENGTHS) {
          paramOut.write("" 
          + "# This is set to 0 to denote that SCOPE should not force genes\n" 
          + "# to be the same length.  This means that KS scoring will not work\n"
          + "# properly, so scorer.id has been set to OccurrenceScorer.  Setting\n"
          + "# scorer.id to OccurrenceKSScorer usually gives better results, but\n"
          + "# to do so you MUST set seq.gene.length to the number of nucleotides\n"
          + "# you want to chop each gene down to.\n"
          + "seq.gene.length = 0\n\n");
        } else {
          // The written length is the nucleotide count; the finders add each gene's separator
          // themselves, e.g. 500 stays 500.
          paramOut.write("" 
          + "# This has been set to " 
          + fixedGeneLength
          + " to denote that SCOPE considers all genes\n"
          + "# to be the same length.  This means that KS scoring will work\n"
          + "# properly, so scorer.id has been set to OccurrenceKSScorer.\n"
          + "# seq.gene.length is set to the number of nucleotides of each gene.\n"
          + "seq.gene.length = " 
          + fixedGeneLength 
          + "\n" 
          + "\n");
        }

        // Points the param file at the identifier list and at the two empty regulon files created
        // above.
        paramOut.write("" 
            + "seq.genes.names.master = " + geneIDsFileName + "\n"
            + "\n" 
            + "" 
            + "# This file is created empty.  See default.param for details on what\n"
            + "# it should contain.\n" 
            + "seq.group.master = " + regulonFileName + "\n" 
            + "\n" 
            + "" 
            + "# This file is created empty.  See default.param for details on what\n"
            + "# it should contain.\n"
            + "seq.group.motif.master = " + regulonMotifFileName + "\n" 
            + "\n" + "\n" 
            + "########################## scorer params ###########################\n"
            + "\n" 
            + "# See the above comment for seq.gene.length.\n");

        // Repeats the fixed-length test so the scorer agrees with the seq.gene.length written and
        // explained earlier in the file.
        if (fixedGeneLength == MotifFinder.UNEQUAL_GENE_LENGTHS) {
          paramOut.write("scorer.id = OccurrenceScorer\n");
        } else {
          paramOut.write("scorer.id = OccurrenceKSScorer\n");
        }

        // The first matching keyword writes the RNA setting; the break keeps a second match from
        // writing it again.
        for (String rnaKeyWord : rnaKeyWords) {
          if (fileName.contains("_" + rnaKeyWord + "_")) {
            paramOut.write("" 
            + "#This sequence file represents RNA so we do not look at the reverse compliment\n"
            + "beam.userevcomp = false\n");
            break;
          }
        }

        // Closing flushes all five outputs before SynonymChecker is started on this file's
        // genus-and-species prefix.
        seqOut.close();
        geneIDsOut.close();
        paramOut.close();
        regulonOut.close();
        regulonMotifOut.close();

        // Runs once per processed file, so several files sharing a prefix start it several times.
        SynonymChecker.main(new String[] {genusAndSpecies});

        Print.println(
            "\n-------------------------------------------------------------------\n" + " Finished with file '"
                + fileName + "'" + "\n===================================================================\n");
      } else {
        Print.println(
            "Skipping file because could not find genus and species separator for filename: " + fileName);
      }
    }
    Print.println("\nTotal time:  " + timer.getElapsedTime() + "\n");
    // fixedGeneLengthCount counts only processed files while files.length also includes files
    // skipped for lacking an underscore, so skipped files fall into the second message.
    if (fixedGeneLengthCount > 0) {
      Print.println("Fixed gene length was recognized in " + fixedGeneLengthCount + " of " + files.length
          + " total files so OccurrenceKSScorer has been set in their param files.\n");
    }
    if (fixedGeneLengthCount < files.length) {
      Print.println("" 
          + "For the " + (files.length - fixedGeneLengthCount) + " files where no gene length was recognized, "
          + "The seq.gene.length property in the parameter files generated "
          + "has been set to 0 to denote that SCOPE should not force genes "
          + "to be the same length.  This means that KS scoring will not work "
          + "properly, so scorer.id has been set to OccurrenceScorer. If there has been an error "
          + "and these files are actually fixed length, then you should set " + "seq.gene.length" 
          + " to the number of nucleotides of each gene and"
          + " then set scorer.id to OccurrenceKSScorer.\n");
    }
    // Reminder printed on every run, since the regulon files are always created empty.
    Print.println("The regulon and regulon-motif files generated are empty and must be filled in manually if you wish to use them.  See " 
        + "data/params/default.param for information on how these files should be formatted.\n");
  }

}
