/*
 * Scores a test sequence with position weight matrices and prints ranked results. main joins fifty
 * ten-letter sites into one sequence. For each of three count matrices it prints the top hits,
 * first with stringency -1.0 and a uniform background table, then with stringency -5.0 and the
 * no-argument table. oldEvaluator instead reads a matrix, a gene group and known binding sites
 * from a marked text file. It then prints each expanded candidate's score with its Phi, FP and FN
 * from a MaximalMatcher.
 */
package edu.soldelix.bglab.model;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.score.MaximalMatcher;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.search.MotifFinderFactory;
import edu.soldelix.bglab.util.NiceFormatter;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class PWMEvaluator {
	
    public static final int MAX_KMM_EXPANSION_SIZE = 10000;
	
	public static void main(String[] args) {
		
		String[][] pwms = new String[3][];
		// Each size equals the column total of its matrix: every column of pwms[0] sums to 10
		// (e.g. 6+2+1+1), of pwms[1] to 20 and of pwms[2] to 30. It is also the number of hits
		// printed, so getHits must return at least that many.
		int[] sizes = { 10, 20, 30 };
		
		pwms[0] = new String[] {
			"0    0    1    3    6    4    0    0    0    0",
			"0    0    0    0    2    4    8    4    0    0",
			"10   10    9    7    1    1    0    0    0    0",
			"0    0    0    0    1    1    2    6   10   10"
		};
		pwms[1] = new String[] {
			"0    0    2    8    9    7    0    0    0    0",
			"0    0    0    0    7    5   13    5    0    0",
			"20   20   18   12    1    4    0    0    0    0",
			"0    0    0    0    3    4    7   15   20   20"
		};
		pwms[2] = new String[] {
			"0    0    6   12   11    9    0    0    0    0",
			"0    0    0    0    9    7   16    9    0    0",
			"30   30   24   18    4    7    0    0    0    0",
			"0    0    0    0    6    7   14   21   30   30"
		};
		
		String sequence = "";
		
		String[] allSites = {
			"GGGGATTCCC", "GGGGAATCCC", "GGGGCTTCCC", "GGGGACTTCC",
			"GGGGTTCCCC", "GGGGGATTCC", "GGGAAATTCC", "GGGAATTTCC", "GGGGAGTCCC",
			"GGAATACCCC", "GGGATCTCCC", "GGGATGTCCC", "GGGATACCCC", "GGGGTATCCC",
			"GGGGACCCCC", "GGGATATCCC", "GGAGCGCCCC", "GGGGCTCCCC", "GGGAACTTCC",
			"GGGGAGCCCC", "GGGACTCTCC", "GGAACGTCCC", "GGGGGCCCCC", "GGGGGCTCCC", 
			"GGAAATTTCC", "GGAGAACCCC", "GGGGTGCTCC", "GGGGCCCCCC", "GGAAGGCCCC",
			"GGGGTACTCC", "GGAACTTTCC", "GGGAGGCCCC", "GGAGGCTCCC", "GGGGCACCCC",
			"GGGGGGCTCC", "GGAACGCCCC", "GGAGGGTTCC", "GGGAGCTCCC", "GGAAGTTTCC",
			"GGAATTCTCC", "GGGAGTCTCC", "GGAACCTCCC", "GGAGACCTCC", "GGGAGACTCC",
			"GGAAGCTTCC", "GGAGGCCTCC", "GGGATCCTCC", "GGAGGATCCC", "GGAATATTCC",
			"GGAAGGCTCC"
		};
		
		// Fifty sites of ten letters give a 500-letter lower-case sequence with no separator
		// between neighbouring sites.
		for (String allSite : allSites) {
			sequence += allSite.toLowerCase().trim();
		}
		
		double[] bg = { 0.25, 0.25, 0.25, 0.25 };
		
		Print.println(sequence);
		
		// First pass: a freshly parsed matrix with stringency -1.0 and the explicit background
		// table, printed under the log odds header.
		for (int i = 0; i < pwms.length; i++) {
			PWM pwm = PWM.parsePWM(pwms[i], false);
			pwm.setStringency(-1.0);
			pwm.setScoringTable(bg);
			Motif[] hits = pwm.getHits(sequence).toArray();
			// Order comes from Motif's own comparison; the first sizes[i] entries after sorting
			// are the ones printed.
			Arrays.sort(hits);
			System.out.println("\nTop " + sizes[i] + " (log odds max ent):");
			for (int j = 0; j < sizes[i]; j++) {
				System.out.println((hits[j].getScore()) + "\t" + hits[j].getSequence());
			}
		}
		
		// Each matrix is parsed again, so the first pass's settings do not carry over; here
		// stringency is -5.0 and the table comes from the no-argument setScoringTable.
		for (int i = 0; i < pwms.length; i++) {
			PWM pwm = PWM.parsePWM(pwms[i], false);
			pwm.setStringency(-5.0);
			pwm.setScoringTable();
			Motif[] hits = pwm.getHits(sequence).toArray();
			Arrays.sort(hits);
			System.out.println("\nTop " + sizes[i] + " -log(p):");
			for (int j = 0; j < sizes[i]; j++) {
				System.out.println((hits[j].getScore()) + "\t" + hits[j].getSequence());
			}
		}
	}
	
	/**
	 * Takes args[0] as the organism, args[1] as a file under ./data/cre/<organism>/ and args[2] as
	 * the stringency. Loads the organism's .param file over the default properties.
	 */
	public static void oldEvaluator(String[] args)
		throws IOException,	UnknownGeneException, ExpansionTooLargeException {
		
		Print.blockUnforcedPrints();
		
		// =================================================================
		// Get user-defined parameters
		
		String organism = args[0];
		String fileName = args[1];
		double stringency = Double.parseDouble(args[2]);
		
		// =================================================================
		// Set up sequence properties
		
		String orgParamFile = GlobalParams.paramFileRoot() + organism + ".param";
	    UberProperties properties = new UberProperties(UberProperties.DEFAULT_PROPERTIES, orgParamFile);
	    
	    // Sequence data ------------------------
	    String seqID = properties.getProperty("seq.id");
	    String seqRoot = GlobalParams.seqFileRoot();
	    int geneLength = properties.getIntProperty("seq.gene.length"); 
	    
	    String finderID = properties.getProperty("finder.id");
	    boolean discardOverlaps = properties.getBooleanProperty(
	    	"finder.discard.overlaps");
	    
	    String geneRoot = GlobalParams.geneFileRoot();
	    String geneNameMaster = properties.getProperty("seq.genes.names.master");
	   
		// =================================================================
		// Read in file and generate PWM and binding site list
	    
	    File file = new File("./data/cre/" + organism + "/" + fileName);
		String inPath = file.getPath();
		
		Print.forcePrintln("Processing \"" + fileName + "\":\n");
		String[] lines = FileReaders.readLines(inPath);
		
		MotifFinder mf = null;
		PWM[] pwm = null;
		Vector<String> bsVector = new Vector<>();

		// Lines are dispatched on their first character: '@' gives a gene group, '$' starts a
		// matrix and '>' is a known site; other lines are skipped. A later '@' or '$' line
		// replaces the earlier finder or matrices.
		for (int j = 0; j < lines.length; j++) {

			if (lines[j].length() > 0) {
				if (lines[j].startsWith("@")) {
					String group = lines[j].substring(1, lines[j].length()).trim();
					// Names may be split by semicolons or any whitespace, e.g. "@ g1; g2" yields
					// two names.
					String[] groupArray = group.split("[; \t\n\r\f]+");
					int[] intGroup = FileReaders.convertNamesToIDs(groupArray, geneRoot + geneNameMaster);
					mf = MotifFinderFactory.buildGroupMFFromFile(finderID, seqRoot, seqID, geneLength, intGroup);
					mf.setDiscardOverlaps(discardOverlaps);
					mf.setWildcardOptimization(5);
					
				} else if (lines[j].startsWith("$")) {
					String contents = lines[j].substring(1, lines[j].length()).trim().toLowerCase();
					// A matrix given as na or not available leaves pwm unchanged, possibly null.
					if (!(contents.equalsIgnoreCase("na") || contents.equalsIgnoreCase("not available"))) {
						String[] rows = new String[4];
						// Takes this line and the next three as the four rows, dropping each one's
						// first character. j moves past every row, so a file ending before four
						// rows throws.
						for (int k = 0; k < rows.length; k++) {
							rows[k] = lines[j].substring(1, lines[j].length()).trim();
							j++;
						}
						pwm = new PWM[2];
						pwm[0] = PWM.parsePWM(rows, true);
						pwm[1] = PWM.parsePWM(rows, false);
						// Steps back one so that the outer loop's j++ lands on the line right
						// after the fourth row.
						j--;
					}
					
				} else if (lines[j].startsWith(">")) {
					bsVector.add(lines[j].substring(1, lines[j].length()).trim().toLowerCase());
				}
			}
		}
		
		String[] bindingSites = bsVector.toArray(new String[] {});
		MotifList correctList = new MotifList(bindingSites.length);
		
    	Print.forcePrintln("Binding Sites:");
		for (String bindingSite : bindingSites) {
			Print.forcePrintln(bindingSite);
			correctList.add(new Motif(bindingSite, false, Alphabet.FULL));
		}
		Print.forcePrintln("\n");

		// =================================================================
		// Do analysis
		
		for (int j = 0; j < 2; j++) {
			
			// Skipped when no matrix was read; the blank line below is printed either way.
			if (pwm != null) {
				String results = "PWM = \n" + pwm[j] + "\n";
				int WIDTH = 8;
				results = results
					+ NiceFormatter.normalizeLength("#", WIDTH)
					+ NiceFormatter.normalizeLength("Str", WIDTH)
					+ NiceFormatter.normalizeLength("Seq", 2 * WIDTH)
					+ NiceFormatter.normalizeLength("Phi", WIDTH)
					+ NiceFormatter.normalizeLength("FP", WIDTH)
					+ NiceFormatter.normalizeLength("FN", WIDTH) + "\n";
				pwm[j].setStringency(stringency);
				Motif[] expansion = pwm[j].expandAsMotifList().toArray();
				Arrays.sort(expansion);
				// Walks the sorted array from its last element and numbers it 1: with 5
				// candidates, k=4 prints as 1 and k=0 as 5.
				for (int k = expansion.length - 1; k >= 0; k--) {
					MaximalMatcher matcher = new MaximalMatcher(expansion[k], correctList, mf);
					results = results
					    + NiceFormatter.normalizeLength("" + (expansion.length - k), WIDTH)
						+ NiceFormatter.normalizeLength(NiceFormatter.format(expansion[k].getScore()), WIDTH)
						+ NiceFormatter.normalizeLength(expansion[k].getSequence(), 2 * WIDTH)
						+ NiceFormatter.normalizeLength(NiceFormatter.format(matcher.computePhi()), WIDTH)
						+ NiceFormatter.normalizeLength(NiceFormatter.format(matcher.getFP()), WIDTH)
						+ NiceFormatter.normalizeLength(NiceFormatter.format(matcher.getFN()), WIDTH) + "\n";
				}
				Print.forcePrintln(results);
			}
			Print.forcePrintln();
		}	
	}
}
