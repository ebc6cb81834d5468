/*
 * Checks the gene list files under the data/geneLists directory whose names start with the
 * genus-and-species prefix given as the first argument, and reports synonym problems line by line.
 * Each non-blank line must hold one synonym token, whitespace, then a gene number ending the line;
 * other lines are reported and skipped. Synonyms are compared upper-cased across a whole file, so
 * one already seen under any gene number is reported as a pre-existing duplicate and is not stored
 * again. Each file ends with a summary of distinct synonym and gene counts.
 */
package edu.soldelix.bglab.io;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.util.Print;

import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SynonymChecker
{
    /**
     * Since matches() is applied to the whole trimmed line, the line must be exactly two tokens,
     * e.g. "abc1 42" gives synonym "abc1" and gene number 42, while "abc 1 42" fails to parse.
     */
    private static final Pattern synonymAndGeneNumberPattern = Pattern.compile("([^ \t]+)[ \t]+([0-9]+)$");

    public static void main(String[] args) throws Exception
    {
        // only gene list files whose names start with this prefix are checked
        final String genusAndSpecies = args[0];
        File geneListDir = new File(GlobalParams.root() + "data/geneLists/");
        // The prefix is put into the regex unescaped, so its regex characters act as pattern
        // syntax; names must also end in "IDs.txt".
        File[] geneListFiles = geneListDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file)
            {
                return file.isFile() && file.getName().matches("^" + genusAndSpecies + ".*IDs[.]txt");
            }
        });

        for (File geneListFile : geneListFiles) {
            Print.println("Checking gene name/synonyms validity for file: " + geneListFile.getName());
            FileReader geneIDsIn = new FileReader(geneListFile);
            LineNumberReader lineReader = new LineNumberReader(geneIDsIn);
            String line = null;
            // record each synonym for a distinct gene number only once, otherwise report the duplicates to clean up
            SortedMap<String, Integer> synonymGeneNumbersMap = new TreeMap<String, Integer>();
            // record each gene number + group of synonyms for that gene, report duplicates in synonyms
            SortedMap<Integer, List<String>> geneNumberSynonymsMap = new TreeMap<Integer, List<String>>();
            // Numbers the duplicate reports within one file and restarts at zero for each file.
            int preExistingDuplicateCtr = 0;

            while ((line = lineReader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0) { // ignore blank lines
                    continue;
                }
                Matcher matcher = synonymAndGeneNumberPattern.matcher(line);
                if (!matcher.matches()) {
                    Print.println("Problem parsing line " + lineReader.getLineNumber()
                          + " from geneList file '" + geneListFile.getName() + "'. Line: " + line);
                    continue;
                }
                String synonym = matcher.group(1);
                // A digit run too large for an int makes parseInt throw, which ends the run.
                Integer geneNumber = Integer.parseInt(matcher.group(2));

                // The gene's group is created before the duplicate check, so a line whose synonym
                // is a duplicate still registers its gene number, which then counts in the summary
                // and may show as an empty group in the report.
                List<String> geneNumberSynonyms = geneNumberSynonymsMap.get(geneNumber);
                if (geneNumberSynonyms == null) {
                    geneNumberSynonyms = new ArrayList<String>();
                    geneNumberSynonymsMap.put(geneNumber, geneNumberSynonyms);
                }

                // Upper-casing makes the check case-insensitive, so "Abc" then "ABC" counts as a
                // duplicate; the first occurrence keeps the mapping.
                if (synonymGeneNumbersMap.containsKey(synonym.toUpperCase())) {
                    Integer previousGeneNumber = synonymGeneNumbersMap.get(synonym.toUpperCase());
                    List<String> previousGeneNumberSynonyms = geneNumberSynonymsMap.get(previousGeneNumber);
                    Print.println(++preExistingDuplicateCtr + ": Pre-existing duplicate synonym! Synonym '"
                                + synonym + "' already assigned to gene id " + previousGeneNumber
                                + " within group " + previousGeneNumberSynonyms.toString()
                                + " and now found again being assigned to "
                                + geneNumber + " within group " + geneNumberSynonyms.toString()
                                + ". Line #" + lineReader.getLineNumber() + " in geneList file '"
                                + geneListFile.getName() + "'. Line: " + line);
                }
                else {
                    // Keys stay upper-cased, so the summary counts case-insensitively distinct
                    // synonyms.
                    synonymGeneNumbersMap.put(synonym.toUpperCase(), geneNumber);

                    if (geneNumberSynonyms.contains(synonym.toUpperCase())) {
                        Print.println("GeneNumber Synonym being entered twice: '"
                                    + synonym + "' already assigned to gene id " + geneNumber
                                    + " and is being assigned again. Line #" + lineReader.getLineNumber()
                                    + " in geneList file '" + geneListFile.getName() + "'. Line: " + line);
                    }
                    else {
                        geneNumberSynonyms.add(synonym.toUpperCase());
                    }
                }
            }

            // Closed only after the loop, so a parse exception leaves this reader open.
            lineReader.close();
            // The gene count includes every gene number from a parsed line, even one whose
            // synonyms were all duplicates.
            Print.println("Finished processing " + geneListFile.getName()
                        + ". Found " + synonymGeneNumbersMap.size() + " synonyms distributed among "
                        + geneNumberSynonymsMap.size() + " genes.");
        }
    }
}
