/*
 * Evaluates consensus-sequence, position-weight-matrix and k-mismatch models of binding sites
 * against the known sites in a directory of .cre files, and writes the results to one HTML page.
 * main parses each file's gene group, consensus, matrix and site lines. It then builds a motif
 * finder over the group's sequences, or over the whole genome when the second argument is true.
 * Each model is scored with MaximalMatcher for orientation index 0 and index 1. Phi,
 * false-positive and false-negative figures are summed across files in the arrays set up before
 * the loop, then averaged, with a phi standard deviation, once all files are done.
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
import edu.soldelix.bglab.util.Stopwatch;
import edu.soldelix.bglab.util.UberProperties;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Vector;

public class ModelEvaluator {
//---class variables----------------------------------------------------------

	private static final double[] FULL_STRINGENCIES = new double[] { 0.0, 0.1, 0.2, 0.3, 0.5, 0.75, 1.0, 1.5, 2.0, 3.0 };
	private static final double[] LIST_STRINGENCIES = new double[] { 0.5, 1.0 };
	private static final double[] ODDS_STRINGENCIES = new double[] { 0.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0,
		10.0, 11.0, 12.0, 13.0, 14.0, 15.0, 16.0, 17.0, 18.0, 19.0, 20.0 };
	/**
	 * The PWM rows and the pwm* arrays are sized by this array; its first entry must be its
	 * smallest, because hits are gathered once at that stringency and then filtered upward.
	 */
	private static final double[] STRINGENCIES = ODDS_STRINGENCIES;
	private static final boolean RUN_LISTS = false;
	private static final boolean LOG_ODDS = true;
	/**
	 * Set from the optional second argument before any file is read; it decides whether each
	 * file's finder covers the whole genome or only the file's gene group.
	 */
	private static boolean useWholeGenome = false;
	
	/**
	 * Largest mismatch count tried for the k-mismatch model; rows run from 0 through MAX_K
	 * inclusive, hence the MAX_K + 1 array sizes.
	 */
	private static final int MAX_K = 10;
	public static final int MAX_KMM_EXPANSION_SIZE = 100000;
	
	/**
	 * Indices into the last dimension of the *Ave arrays: summed phi, false-positive rate and
	 * false-negative rate.
	 */
	private static final int PHI_AVE = 0;
	private static final int FP_AVE = 1;
	private static final int FN_AVE = 2;

//---class methods------------------------------------------------------------

	private static MotifList filterOnStringency(MotifList ml, double d, boolean atLeast) {
		// Keeps, in input order, each motif whose score is at least d (atLeast) or at most d
		// (otherwise); a score equal to d passes either way, and the input list is left as it is.
		MotifList result = new MotifList(ml.size());
		for (int i = 0; i < ml.size(); i++) {
			Motif m = ml.get(i);
			if ((atLeast && m.getScore() >= d) || (!atLeast && m.getScore() <= d)) {
				result.add(m);
			}
		}
		return result;
	}
	
	/**
	 * Configures the finder and returns the background frequency of each base in PWM.BASE_KEY as
	 * counted by the finder, e.g. counts 30, 20, 20, 30 give 0.3, 0.2, 0.2, 0.3.
	 */
	private static double[] initiateMFvars(MotifFinder mf, boolean discardOverlaps) {
		// Set up the motif finder
		mf.setDiscardOverlaps(discardOverlaps);
		mf.setWildcardOptimization(5);

		// Compute the background distribution
		double[] bg = new double[PWM.BASE_KEY.length];
		int count = 0;
		for (int i = 0; i < bg.length; i++) {
			bg[i] = mf.count("" + PWM.BASE_KEY[i]);
			count += bg[i];
		}
		for (int i = 0; i < bg.length; i++) {
			// Dividing by the total makes the entries sum to 1; if the finder counts no bases,
			// count stays 0 and every entry becomes NaN.
			bg[i] /= count;
		}
		return bg;
	}

	public static void main(String[] args) throws IOException, UnknownGeneException {

		// args[0] names the data set, and the CRE directory, output page and parameter file are
		// all derived from it; a second argument, if present, is parsed as a boolean.
		if (args.length == 2) {
			// Build a motif finder from whole genome instead of gene lists
			useWholeGenome = Boolean.parseBoolean(args[1]);
		}

		// Load CRE files
		File[] files = new File(GlobalParams.root() + "data/cre/" + args[0]).listFiles();

		// Initialize output file
		FileWriter out = new FileWriter(GlobalParams.root() + "web/model/" + args[0] + "_evaluation.html");

		// Load parameter file
		String orgParamFile = GlobalParams.paramFileRoot() + args[0] + ".param";
		UberProperties properties = new UberProperties(UberProperties.DEFAULT_PROPERTIES, orgParamFile);
		String seqID = properties.getProperty("seq.id");
		String seqRoot = GlobalParams.seqFileRoot();
		int geneLength = properties.getIntProperty("seq.gene.length");
		String finderID = properties.getProperty("finder.id");
		boolean discardOverlaps = properties.getBooleanProperty("finder.discard.overlaps");
		String geneRoot = GlobalParams.geneFileRoot();
		String geneNameMaster = geneRoot + properties.getProperty("seq.genes.names.master");
		String geneRegulonMaster = geneRoot + properties.getProperty("seq.group.master");

		// Initialize storage arrays
		double[][] consensusAve = new double[2][3]; // stores average phi scores, fp, and fn
		// The first index of each accumulator is the orientation index j of the per-file loop; phi
		// sums and sums of squares feed the standard deviations printed at the end.
		double[][][] kmmAve = new double[2][MAX_K + 1][3];
		double[][][] pwmAve = new double[2][STRINGENCIES.length][3];
		int[] consensusCnt = new int[2];
		int[] kmmCnt = new int[2];
		int[] pwmCnt = new int[2];
		int[][] pwmCntArr = new int[2][STRINGENCIES.length];
		double[] conSumSqs = new double[2];
		double[] conSum = new double[2];
		double[][] kmmSumSqs = new double[2][MAX_K + 1];
		double[][] kmmSum = new double[2][MAX_K + 1];
		double[][] pwmSumSqs = new double[2][STRINGENCIES.length];
		double[][] pwmSum = new double[2][STRINGENCIES.length];

		// Work on CRE files individually
		out.write("<html><body><center>");
		// listFiles returns null for a missing directory, so root/data/cre/<args[0]> must exist.
		for (File file : files) {

			// Start timer
			Stopwatch timer = new Stopwatch();
			timer.start();

			// Get file name
			String inPath = file.getPath();
			// Takes the text after the last slash, e.g. .../crp_1.cre gives crp_1.cre.
			String fileName = inPath.substring(inPath.lastIndexOf("/") + 1, inPath.length());

			// Inform console and outfile of progress
			Print.println("Processing \"" + fileName + "\":\n");
			out.write("<h3>Results for \"" + fileName + "\":</h3>");

			// Read in the pertinent info from the .cre file
			String[] lines = FileReaders.readLines(inPath);
			ConsensusSequence[] cs = null;
			PWM[] pwm = null;
			// The regulon name is the file name up to its first underscore, or up to its first dot
			// when there is no underscore, so crp_1.cre and crp.cre both give crp; a name with
			// neither makes substring throw.
			int regulonDelimiter = fileName.indexOf("_");
			if (regulonDelimiter < 0) { // no underscore exists in file name
				// assume this means no gene group is given
				regulonDelimiter = fileName.indexOf(".");
			}
			String regulonName = fileName.substring(0, regulonDelimiter);
			MotifFinder mf = null;
			Vector<String> bsVector = new Vector<String>();
			int[] intGroup = null;
			double[] bg = null;
			
			// If using entire genome, do initializations before parsing the inner CRE files
			if (useWholeGenome) {
				// Built before parsing, so one genome-wide finder serves this file; in group mode
				// the finder is built only after the gene group is known.
				mf = MotifFinderFactory.buildMFFromFile(finderID, seqRoot, seqID, geneLength);
				bg = initiateMFvars(mf, discardOverlaps);
			}
			
			// Parse out the labels and corresponding lines
			for (int j = 0; j < lines.length; j++) {
				if (lines[j].length() > 0) {
					if (lines[j].startsWith("@")) {
						String group = lines[j].substring(1, lines[j].length()).trim(); // strip off delimiter and whitespace
						if (group.length() > 0) {
							// Names may be separated by semicolons or whitespace; a later @ line
							// replaces the group from an earlier one.
							String[] groupArray = group.split("[; \t\n\r\f]+");
							intGroup = FileReaders.convertNamesToIDs(groupArray, geneNameMaster);
						}
					}
					if (lines[j].startsWith("#")) { // consensus sequence
						String contents = lines[j].substring(1, lines[j].length()).trim().toLowerCase();
						if (contents.length() > 0 && !contents.equalsIgnoreCase("na") &&
							!contents.equalsIgnoreCase("not available")) {
							// Index 0 is built with true and index 1 with false, matching the R
							// and r headings in the averages.
							cs = new ConsensusSequence[2];
							cs[0] = new ConsensusSequence(contents, true);
							cs[1] = new ConsensusSequence(contents, false);
						}
					}
					else if (lines[j].startsWith("$")) { // PWM
						String contents = lines[j].substring(1, lines[j].length()).trim().toLowerCase();
						if (!contents.equalsIgnoreCase("na") && !contents.equalsIgnoreCase("not available")) {
							// parse PWM text
							String[] rows = new String[4];
							// The $ line and the three lines after it are the four matrix rows,
							// and each row has its first character dropped; fewer than four
							// remaining lines makes lines[j] throw an index exception.
							for (int k = 0; k < rows.length; k++) {
								rows[k] = lines[j].substring(1, lines[j].length()).trim();
								j++;
							}
							pwm = new PWM[2];
							pwm[0] = PWM.parsePWM(rows, true);
							pwm[1] = PWM.parsePWM(rows, false);
							j--;
						}
					}
					else if (lines[j].startsWith(">")) { // binding site
						bsVector.add(lines[j].substring(1, lines[j].length()).trim().toLowerCase());
					}
				}
			}

			try {
				// Read in the gene group if it wasn't explicitly defined in the .cre file
				if (intGroup == null)
					intGroup = FileReaders.readGenes(geneRegulonMaster, regulonName, geneNameMaster);
			
				// If group-wide initializations only, do them now
				if (!useWholeGenome) {
					// In group mode the finder comes from this file's gene IDs, and bg is
					// recomputed from that finder.
					mf = MotifFinderFactory.buildGroupMFFromFile(finderID, seqRoot, seqID, geneLength, intGroup);
					bg = initiateMFvars(mf, discardOverlaps);
				}
	
				String[] bindingSites = bsVector.toArray(new String[0]);
	
				// Assemble the optimal motif list
				MotifList correctList = new MotifList(bindingSites.length);
				for (String bindingSite : bindingSites) {
					correctList.add(new Motif(bindingSite, false, Alphabet.FULL)); // use wildcards
				}
				out.write("<table><tr>");
				
				// Work on orientation dependent and independent options
				for (int j = 0; j < 2; j++) {
					out.write("<td>");
		
					// Consensus sequences
					if (cs != null) {
						// Assemble the model's motif list
						MotifList expansion = cs[j].expandAsMotifList();

						// Compute accuracy stats
						MaximalMatcher matcher = new MaximalMatcher(expansion, correctList, mf);
						double phi = matcher.computePhi();
						double fp = matcher.getFP();
						double fn = matcher.getFN();
						// The reported size is the list size times j + 1, so a 50-motif expansion
						// shows as 100 for index 1.
						int size = expansion.size() * (j + 1);
						String results = "Consensus sequence = " + cs[j] + "\n" +
							"Expansion size = " + size + "\n" +
							"Phi score = " + NiceFormatter.format(phi) + "\n" +
							"False positives rate = " + NiceFormatter.format(fp) + "\n" +
							"False negatives rate = " + NiceFormatter.format(fn)  + "\n";

						// Newlines become <br> so the text block renders line by line in HTML.
						out.write(results.replaceAll("\n", "<br>") + "<br>");
						consensusAve[j][PHI_AVE] += phi;
						consensusAve[j][FP_AVE] += fp;
						consensusAve[j][FN_AVE] += fn;
						consensusCnt[j]++;
						conSumSqs[j] += phi * phi;
						conSum[j] += phi;
					}
		
					// Position weight matrices
					if (pwm != null) {
						// Counted once per file and orientation whenever a matrix exists, so every
						// stringency row's average divides by this same count, including rows with
						// no hits.
						pwmCnt[j]++;
						String results = "PWM = \n" + pwm[j].toHTMLString("bgcolor=black", "bgcolor=white") + "\n";
						results += "Entropy = " + pwm[j].computeEntropy() + "<p>";
						double[] s = STRINGENCIES;
						results += "<table bgcolor=black><tr><td bgcolor=white>Stringency</td>" +
							"<td bgcolor=white>Num Hits</td><td bgcolor=white>Phi Score</td>" +
							"<td bgcolor=white>False Positives Rate</td><td bgcolor=white>False Negatives Rate</td></tr>";

						// Collect all hits at the lowest stringency, then filter per stringency
						MotifList fullExp = null;
						// Hits are collected once at the lowest stringency, with bg as the scoring
						// table, and each row then filters that list instead of rescanning the
						// sequence.
						pwm[j].setStringency(s[0]); // lowest stringency as a starting point
						pwm[j].setScoringTable(bg);
						fullExp = pwm[j].getHits(mf.getSequence());

						for (int k = 0; k < s.length; k++) {
							results += "<tr><td align=right bgcolor=white>" + s[k] + "</td>";
							try {
								if (RUN_LISTS) // list-based testing is switched off
									throw (ExpansionTooLargeException) null;

								// Keeps hits scoring at least s[k], so each row's hits are a
								// subset of the previous row's; e.g. stringency 3.0 keeps a hit
								// scoring 3.0 but not one scoring 2.9.
								MotifList expansion = filterOnStringency(fullExp, s[k], true);
								if (!RUN_LISTS) // testing PWM using matrix
									pwmCntArr[j][k]++;
								int size = expansion.size();
								results += "<td align=right bgcolor=white>" + size + "</td>";
								// An empty hit list skips the matcher. The row shows phi 0, FP 0
								// and FN 1; the FN of 1 goes into the average, and the phi of 0
								// adds nothing to the phi sums.
								if (expansion.size() > 0) {
									MaximalMatcher matcher = new MaximalMatcher(expansion, correctList, mf);
									double phi = matcher.computePhi();
									double fp = matcher.getFP();
									double fn = matcher.getFN();
									pwmAve[j][k][PHI_AVE] += phi;
									pwmAve[j][k][FP_AVE] += fp;
									pwmAve[j][k][FN_AVE] += fn;
									pwmSumSqs[j][k] += phi * phi;
									pwmSum[j][k] += phi;
									results += "<td align=right bgcolor=white>" + NiceFormatter.format(phi) + "</td>" +
										"<td align=right bgcolor=white>" + NiceFormatter.format(fp) + "</td>" +
										"<td align=right bgcolor=white>" + NiceFormatter.format(fn) + "</td>" +
										"</tr>";
								}
								else {
									results += "<td align=right bgcolor=white>" + NiceFormatter.format(0.0) + "</td>" +
										"<td align=right bgcolor=white>" + NiceFormatter.format(0.0) + "</td>" +
										"<td align=right bgcolor=white>" + NiceFormatter.format(1.0) + "</td>" +
										"</tr>";
									pwmAve[j][k][FN_AVE] += 1.0;
								}
							}
							catch (ExpansionTooLargeException e) {
								results += "<td align=right bgcolor=white colspan=4>Expansion too large: " + e.getMessage() + "</td></tr>";
							}
						}
						results += "</table>\n";
		
						out.write(results.replaceAll("\n", "<br>") + "<br>");
					}
		
					// KMM
					if (pwm != null) {
						String results = "";
						results += "<table bgcolor=black><tr><td bgcolor=white>Max k</td>" +
							"<td bgcolor=white>Num Hits</td><td bgcolor=white>Phi Score</td>" +
							"<td bgcolor=white>False Positives Rate</td><td bgcolor=white>False Negatives Rate</td></tr>";
				
						// The k-mismatch model starts from the matrix's most likely motif, so it
						// is scored only for files that have a matrix.
						KMismatchModel kmm = new KMismatchModel(pwm[j].getMaxLikelihoodMotif(), MAX_K);
						MotifList fullExp = kmm.getHits(mf.getSequence());
						kmmCnt[j]++;

						for (int k = 0; k <= MAX_K; k++) {
							results += "<tr><td align=right bgcolor=white>" + k + "</td>";
							// Keeps hits scoring at most k, so rows grow cumulatively: the row for
							// k = 2 includes every hit of rows 0 and 1.
							MotifList expansion = filterOnStringency(fullExp, k, false);
							int numHits = expansion.size();
							// Unlike the matrix rows, the matcher runs here even when no hits
							// pass.
							MaximalMatcher matcher = new MaximalMatcher(expansion, correctList, mf);
							double phi = matcher.computePhi();
							double fp = matcher.getFP();
							double fn = matcher.getFN();
							kmmAve[j][k][PHI_AVE] += phi;
							kmmAve[j][k][FP_AVE] += fp;
							kmmAve[j][k][FN_AVE] += fn;
							kmmSumSqs[j][k] += phi * phi; // tracking sum of squares
							kmmSum[j][k] += phi;
							results += "<td align=right bgcolor=white>" + numHits + "</td>" +
								"<td align=right bgcolor=white>" + NiceFormatter.format(phi) + "</td>" +
								"<td align=right bgcolor=white>" + NiceFormatter.format(fp) + "</td>" +
								"<td align=right bgcolor=white>" + NiceFormatter.format(fn) + "</td>" + "</tr>";
						}
						out.write(results + "</table><br><br>");
					}
				}

				// Record total running time
				Print.println("Total running time for \"" + inPath + "\":  " + timer.getElapsedTime());
				Print.println();
				Print.println();
				out.write("</tr></table><br><br>");
			}
			catch (NoSuchElementException e) {
				// A NoSuchElementException anywhere in the try ends this file's section with a
				// note; counts and sums already added for this file stay in the averages.
				out.write("<i>Undefined regulon</i><br><br>");
			}
		}
		
		// Output averages
		out.write("<h2>Averages</h2><br><br>");
		out.write("<table><tr>");
		for (int j = 0; j < 2; j++) {
			out.write("<td>");
		
			if (j == 0)
				out.write("<h3>Orientation Independant (R)</h3><br><br>");
			else
				out.write("<h3>Orientation Dependant (r)</h3><br><br>");
			
			out.write("<table bgcolor=black><tr><td align=center bgcolor=white>Model</td>" +
				"<td align=center bgcolor=white>Trials</td><td align=center bgcolor=white>Phi Std Dev</td>" +
				"<td align=center bgcolor=white>Ave Phi</td>" +
				"<td align=center bgcolor=white>Ave FP</td>" +
				"<td align=center bgcolor=white>Ave FN</td>" +
				"</tr>");
			int n = consensusCnt[j];
			// Sample standard deviation from running sums, sqrt((sum of squares - sum^2/n)/(n-1));
			// e.g. phis 0.2 and 0.4 give sqrt((0.2 - 0.18)/1) ≈ 0.141, while n of 0 or 1 yields
			// NaN or infinity.
			double SD = Math.sqrt((conSumSqs[j] - conSum[j] * conSum[j] / n) / (n - 1));
			out.write("<tr><td align=center bgcolor=white>Consensus</td>" +
			"<td align=center bgcolor=white>" + consensusCnt[j] + "</td>" +
			"<td align=center bgcolor=white>" + NiceFormatter.format(SD) + "</td>");
			for (int k = 0; k < consensusAve[j].length; k++) {
				// Each average is a sum over files divided by the number of files that had a
				// consensus; a count of 0 prints as NaN.
				out.write("<td align=center bgcolor=white>" + NiceFormatter.format(consensusAve[j][k] / consensusCnt[j]) + "</td>");
			}
			out.write("</tr></table><br><br>");
		
			out.write("KMM (" + kmmCnt[j] + "):<br>");
			out.write("<table bgcolor=black><tr><td align=center bgcolor=white>Max k</td>" +
				"<td align=center bgcolor=white>Phi Std Dev</td>" +
				"<td align=center bgcolor=white>Ave Phi</td>" +
				"<td align=center bgcolor=white>Ave FP</td>" +
				"<td align=center bgcolor=white>Ave FN</td></tr>");
			for (int k = 0; k < kmmAve[j].length; k++) {
				n = kmmCnt[j];
				// Same formula, with n the number of files that had a matrix for this orientation.
				SD = Math.sqrt((kmmSumSqs[j][k] - kmmSum[j][k] * kmmSum[j][k] / n) / (n - 1));
				out.write("<tr><td align=center bgcolor=white>" + (k) + "</td>" +
					"<td align=center bgcolor=white>" + NiceFormatter.format(SD) + "</td>");
				for (int l = 0; l < kmmAve[j][k].length; l++) {
					out.write("<td align=center bgcolor=white>" + NiceFormatter.format(kmmAve[j][k][l] / kmmCnt[j]) + "</td>");
				}
				out.write("</tr>");
			}
			out.write("</tr></table><br><br>");
		
			out.write("PWM (" + pwmCnt[j] + "):<br>");
			out.write("<table bgcolor=black><tr><td align=center bgcolor=white>Stringency</td>" +
				"<td align=center bgcolor=white>Phi Std Dev</td>" +
				"<td align=center bgcolor=white>Ave Phi</td>" +
				"<td align=center bgcolor=white>Ave FP</td>" +
				"<td align=center bgcolor=white>Ave FN</td></tr>");
			for (int k = 0; k < pwmAve[j].length; k++) {
				n = pwmCnt[j];
				SD = Math.sqrt((pwmSumSqs[j][k] - pwmSum[j][k] * pwmSum[j][k] / n) / (n - 1));
				// Rows are labeled from the same STRINGENCIES array as the per-file tables, so row
				// k here averages row k there.
				out.write("<tr><td align=center bgcolor=white>" + (STRINGENCIES[k]) + "</td>" +
					"<td align=center bgcolor=white>" + NiceFormatter.format(SD) + "</td>");
				for (int l = 0; l < pwmAve[j][k].length; l++) {
					out.write("<td align=center bgcolor=white>" + NiceFormatter.format(pwmAve[j][k][l] / pwmCnt[j]) + "</td>");
				}
				out.write("</tr>");
			}
			out.write("</table></td>");
		}
		out.write("</tr></table><br><br>");
		out.write("</center></body></html>");
		out.close();
	}

}
