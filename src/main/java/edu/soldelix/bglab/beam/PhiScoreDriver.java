package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.io.FileWriters;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.motif.UnknownBaseException;
import edu.soldelix.bglab.score.GroupScorer;
import edu.soldelix.bglab.score.MaximalMatcher;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.search.MotifFinderFactory;
import edu.soldelix.bglab.util.NiceFormatter;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.util.NoSuchElementException;

/**
 * This class gives out Phi, false positive, and false negative statistics for a
 * set of motifs given the ideal motifs.
 * 
 */
public class PhiScoreDriver extends BeamDriver {

	/** Suffix for files containing MotifList objects. */
	public static final String MOTIF_LIST_SUFFIX = "ml";

	/** Suffix for files containing Motif objects. */
	public static final String MOTIF_SUFFIX = "m";

	/**
	 * Creates a new driver with the given thread ID and properties object.
	 */
	public PhiScoreDriver(String threadID, UberProperties properties)
			throws UnknownGeneException {
		super(threadID, properties);
		testID = threadID;
	}

	/**
	 * Creates a new driver with the given thread ID, properties object, and
	 * group of genes.
	 */
	public PhiScoreDriver(String threadID, UberProperties properties, int[] group) {
		super(threadID, properties, group);
		testID = threadID;
	}

	/**
	 * Runs the scoring process. Files named {regulon}.m or {regulon}.ml are
	 * read from the file root directory and scored. The regulon name is
	 * retrieved from the filenames, and used to determine which genes are
	 * included in the set of promoter sequences in that file. Output files are
	 * written to the file root directory. The VM is closed afterwards.
	 */
	@Override
	public void run() {
		File root = new File(fileRoot);
		if (!root.exists()) {
			throw new IllegalArgumentException(root + " does not exist.");
		}
		if (!root.isDirectory()) {
			throw new IllegalArgumentException(root + " is not a directory.");
		}
		// Only names whose text after the last dot is "m" or "ml" are listed; see SuffixFilter.
		String files[] = root.list(new SuffixFilter());
		Print.println("scoring the following files:");
		Print.printArray(files);
		for (String file : files) {
			scoreFile(file);
		}
		// Exits with status 1 whether or not the files scored; per-file errors are only printed by
		// scoreFile.
		System.err.println("Closing VM to prevent duplicate runs. In PhiScoreDriver.");
		System.exit(1);
	}

	/**
	 * Scores one file according to the procedure documented in
	 * {@link #run()}.
	 * 
	 * @param filename
	 *            The filename of the file to score. This may not be a complete
	 *            path. Instead, the current file root is prepended to this
	 *            value.
	 */
	public void scoreFile(String filename) {
		try {
			// parse the name of the file
			int sfxIdx = filename.lastIndexOf('.');
			String sfx = filename.substring(sfxIdx + 1);
			// For a name with no dot, sfxIdx is -1 and this substring throws; the Throwable catch
			// at the end prints it and run goes on to the next file.
			String base = filename.substring(0, sfxIdx);
			// fileRoot is joined by plain concatenation, so it must end with a separator; base
			// stays root-free for the output names.
			filename = fileRoot + filename;

			// store the regulon name
			String regulon = base;
			// The regulon is the part before the first underscore, so "ABC_run2.m" gives "ABC". An
			// underscore at index 0 is ignored, so "_x.m" keeps "_x".
			if (base.indexOf('_') > 0)
				regulon = base.substring(0, base.indexOf('_'));
			
			// get the properties used for file locations
			String seqRoot = GlobalParams.seqFileRoot();
			String seqID = seqRoot + properties.getProperty("seq.id");
			String motifRoot = GlobalParams.motifFileRoot();
			String groupRoot = GlobalParams.geneFileRoot();
			String motifMasterFile = motifRoot
					+ properties.getProperty("seq.group.motif.master");
			String groupMasterFile = groupRoot
					+ properties.getProperty("seq.group.master");
			String geneIDFile = groupRoot
					+ properties.getProperty("seq.genes.names.master");
			// How many of the first found lists summarizePhis scores with MaximalMatcher.
			int numScored = properties
					.getIntProperty("driver.biological.summary.best.count");

			// find the entry in the master file for the regulon associated
			// with the given file
			MotifList knownInstances;
			try {
				knownInstances = FileReaders.readMotifList(motifMasterFile,
						regulon, false, Alphabet.DEFAULT);
			} catch (NoSuchElementException e) {
				throw new RuntimeException(regulon + " not found in "
						+ motifMasterFile, e);
			}

			// load the genes/promoter regions that correspond to the regulon
			try {
				MotifFinder finder = scorer.getMotifFinder();
				finder.getSequence();
				if (scorer instanceof GroupScorer) {
					((GroupScorer) scorer).getGenomicMotifFinder()
							.getSequence();
				}
				// Replaces the scorer's finder with one built only from this regulon's genes,
				// keeping the internal gene length; all scoring below uses it. The scorer keeps it
				// afterwards, so the next file's finder is created from this one.
				scorer.setMotifFinder(finder.createNewInstance(
						MotifFinderFactory.buildSequenceFromFile(
								seqID,
								true,
								finder.getInternalGeneLength(),
								FileReaders.readGenes(groupMasterFile,
										regulon, geneIDFile)),
						finder.getInternalGeneLength()));
			} catch (NoSuchElementException e) {
				throw new RuntimeException(regulon + " not found in "
						+ groupMasterFile, e);
			} catch (UnknownGeneException e) {
				throw new RuntimeException("One of the genes is not in "
						+ geneIDFile, e);
			}

			// read the found motifs from file. Depending on the suffix of the
			// file, this is done differently.
			MotifList[] foundMotifs;
			// Any suffix other than "ml" is read as single motifs, each wrapped in a one-element
			// list so both paths give MotifList[].
			if (sfx.equals(MOTIF_LIST_SUFFIX)) {
				foundMotifs = FileReaders.readMotifLists(filename);
			} else {
				Motif motifs[] = FileReaders.readMotifs(filename, false,
						Alphabet.DEFAULT);
				foundMotifs = new MotifList[motifs.length];
				for (int i = 0; i < motifs.length; i++) {
					foundMotifs[i] = new MotifList(motifs[i]);
				}
			}

			// write the progress file if requested so through <i>out.progress.write</i>
			if (properties.getBooleanProperty("out.progress.write")) {
				FileWriters.setProgressFile(fileRoot + base + "_progress"
						+ ".txt");
			}
			if (FileWriters.useProgressFile()) {
				for (MotifList foundMotif : foundMotifs) {
					scorer.setScore(foundMotif);
					double phi = scorer.computePhi(foundMotif, knownInstances);
					// One line per found list: the list, a tab, then its phi against the known
					// instances.
					FileWriters.appendToProgressFile(foundMotif.toString()
							+ "\t" + NiceFormatter.format(phi));
				}
			}

			// in addition to scoring all motifs, we also want to know the
			// score for and summary information about the regulon motif
			scorer.setScore(knownInstances);

			// now we score the found motifs
			try {
				// An invalid base ends the VM here and skips any remaining files, while other
				// failures are only printed by the catch below.
				scorer.setScores(foundMotifs);
			} catch (UnknownBaseException e) {
				System.err.println("One of the motifs contains an "
						+ "invalid base:\n" + e.getMessage());
				System.exit(1);
			}

			// write the motif summary to the file. Write both forward and
			// reverse complements
			for (int i = 0; i < 2; i++) {
				// Pass 0 writes base_r.sum with reverse complement off; pass 1 writes base_R.sum
				// with it on. setFlags changes the found lists in place, so after the loop every
				// motif uses reverse complement.
				boolean revComp = (i != 0);
				char flag = (revComp) ? 'R' : 'r';
				setFlags(foundMotifs, revComp);

				BufferedWriter out = new BufferedWriter(new FileWriter(
						new File(fileRoot + base + "_" + flag + ".sum")));

				// write the progress file again if requested as above
				if (properties.getBooleanProperty("out.progress.write")) {
					FileWriters.setProgressFile(fileRoot + base
							+ "_progress_" + flag + ".txt");
				}
				if (FileWriters.useProgressFile()) {
					for (MotifList foundMotif : foundMotifs) {
						scorer.setScore(foundMotif);
						double phi = scorer.computePhi(foundMotif,
								knownInstances);
						FileWriters.appendToProgressFile(foundMotif.toString()
								+ "\t" + NiceFormatter.format(phi));
					}
				}

				// print the biological summary
				MotifList bestMotif = ResultsEvaluator.summarizePhis(
						foundMotifs, knownInstances, scorer, numScored, out,
						"testFile");
				// Rescored so the list no longer carries the phi that summarizePhis stored as its
				// score.
				scorer.setScore(bestMotif);
				
				MaximalMatcher mm = new MaximalMatcher(bestMotif, knownInstances, scorer
						.getMotifFinder());
				out.write("\nCompetitiveMotif:\t" + regulon + "\t" + bestMotif
						+ "\t" + NiceFormatter.format(mm.computePhi()) + "\t"
						+ NiceFormatter.format(mm.getFP()) + "\t"
						+ NiceFormatter.format(mm.getFN()) + "\n");
				out.close();
			}
		} catch (Throwable t) {
			// A failure in one file is printed, and run moves on to the next file.
			t.printStackTrace(System.err);
		}
	}

	/** Sets the flag for all motifs in the given array to the given value. */
	private void setFlags(MotifList ml[], boolean flag) {
		for (MotifList element : ml) {
			for (int j = 0; j < element.size(); j++) {
				Motif m = element.get(j);
				// Only motifs whose flag differs are replaced; setFlag's result is stored back, so
				// the caller's lists change.
				if (m.useRevComp() != flag) {
					element.set(j, m.setFlag(flag));
				}
			}
		}
	}

	// INNER CLASSES
	protected class SuffixFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String filename) {
			// With no dot, lastIndexOf gives -1 and the whole name is compared, so files named
			// just "m" or "ml" pass too.
			int sfxIdx = filename.lastIndexOf('.');
			String sfx;
			return ((sfx = filename.substring(sfxIdx + 1)).equals(MOTIF_SUFFIX) || sfx
					.equals(MOTIF_LIST_SUFFIX));
		}
	}
}
