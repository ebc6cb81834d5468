/*
 * Builds a labelled table of features for core motifs and random motifs. It reads the known
 * instances and the core motifs for this driver's name, then samples random motifs for each core.
 * The cores, random motifs and known instances are scored. Each core and random motif is written
 * to a ".sum" file and the console with its class, phi against the known instances and the
 * filter's feature scores. Any exception is rethrown wrapped in a RuntimeException.
 */
package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.score.GroupScorer;
import edu.soldelix.bglab.score.MaximalMatcher;
import edu.soldelix.bglab.score.MotifFilter;
import edu.soldelix.bglab.search.SearchUtils;
import edu.soldelix.bglab.util.NiceFormatter;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.NoSuchElementException;

/**
 * 
 * Machine Learning Driver. Consolidation of code for a variety of atypical,
 * experimental and special-case runs.
 * 
 */
public class MLDriver extends BeamDriver {

	/**
	 * Passed to each MotifFilter built here.
	 */
	public static final boolean DISCARD_OVERLAPS = false;
	/**
	 * Passed to sampleRandomMotifs as its count argument, once per core motif.
	 */
	public static final int RAND_KNOWN_RATIO = 10;
	public static final boolean USE_REV_COMP = true;

	public MLDriver(String testID, UberProperties properties)
			throws UnknownGeneException {
		super(testID, properties);
		this.testID = testID;
	}

	public MLDriver(String testID, UberProperties properties,
			int[] whichGeneIDs) {
		super(testID, properties, whichGeneIDs);
		this.testID = testID;
	}

	@Override
	public void run() {
		// Build a set of random motifs with about RAND_KNOWN_RATIO times as
		// many members as the known instances.
		String motifFileRoot = GlobalParams.motifFileRoot();
		String motifMasterFile = motifFileRoot
				+ properties.getProperty("seq.group.motif.master");
		String motifCoreFile = motifFileRoot
				+ properties.getProperty("motif.core.file");
		String key = this.getName();
		try {
			MotifList knownInstances;
			try {
				knownInstances = FileReaders.readMotifList(motifMasterFile, key,
						false, Alphabet.DEFAULT);
			} catch (NoSuchElementException e) {
				System.err.println(key + " not found in " + motifMasterFile);
				return;
			}
			Motif[] cores;
			try {
				cores = FileReaders.readMotifs(motifCoreFile, key, false,
						Alphabet.DEFAULT);
			} catch (NoSuchElementException e) {
				System.err.println(key + " not found in " + motifCoreFile);
				return;
			}
	
			// Two passes: first collect each core's samples and total their lengths, then copy
			// them into one flat array of exactly that size.
			Motif[][] temp = new Motif[cores.length][];
			int count = 0;
			for (int i = 0; i < cores.length; i++) {
				temp[i] = SearchUtils.sampleRandomMotifs(RAND_KNOWN_RATIO,
						false, cores[i], scorer.getMotifFinder());
				count += temp[i].length;
			}
			Motif[] rands = new Motif[count];
			// r advances by the length of the block just copied while i moves to the next one;
			// with blocks of 10 and 10, the copies start at 0 and at 10.
			for (int i = 0, r = 0; i < temp.length; r += temp[i++].length) {
				Print.println("round " + i);
				System.arraycopy(temp[i], 0, rands, r, temp[i].length);
			}
	
			// Scores are set before the filter and phi calls below read them.
			scorer.setScores(cores);
			scorer.setScores(rands);
			scorer.setScore(knownInstances);
	
			// Now train with features of cores and evaluate using rand.
			MotifFilter filter;
			// A group scorer gives the filter the group motif finder; otherwise the filter is
			// built without a finder.
			if (scorer instanceof GroupScorer)
				filter = new MotifFilter(properties,
						scorer.getMotifFinder(), DISCARD_OVERLAPS);
			else
				filter = new MotifFilter(properties, DISCARD_OVERLAPS);
			Print.println();
			// Opened without append, so each run replaces the earlier ".sum" file.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(
					fileRoot + this.getName() + ".sum")));
			String line = "CLASS\tSIG\tMOTIF\tPHI\t" + filter.getHeader();
			out.write(line + "\n");
			Print.println(line);
			for (Motif m : cores) {
				MotifList result = new MotifList(m);
				// Phi is computed for a one-motif list, so each line rates that motif alone
				// against the known instances.
				line = "core" + "\t" + m
						+ "\t"
						+ NiceFormatter.format(MaximalMatcher.computePhi(result,
								knownInstances, scorer.getMotifFinder()))
						+ "\t" + filter.getScores(m);
				Print.println(line);
				out.write(line + "\n");
			}
			for (Motif m : rands) {
				MotifList result = new MotifList(m);
				line = "random" + "\t" + m
						+ "\t"
						+ NiceFormatter.format(MaximalMatcher.computePhi(result,
								knownInstances, scorer.getMotifFinder()))
						+ "\t" + filter.getScores(m);
				Print.println(line);
				out.write(line + "\n");
			}
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
