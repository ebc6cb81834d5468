/*
 * Runs corruption testing for a group scorer. For each noise level it adds random genes from the
 * genomic sequence to the original group sequence and reruns the beam search NUM_REPS times. Each
 * run is scored against the known binding sites for this driver's name, and a FASTA of the
 * corrupted group is written. Results for each run and the average per noise level are appended to
 * a ".avg" file, and any exception is rethrown wrapped in a RuntimeException.
 */
package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.score.GroupScorer;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.search.MotifFinderFactory;
import edu.soldelix.bglab.util.AveStatBox;
import edu.soldelix.bglab.util.MoreArrays;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * 
 * Beam search driver modified to perform corruption testing.
 *
 */
public class CorruptionDriver extends BeamDriver {

	/**
	 * Number of corrupted runs per noise level; each run draws a fresh random gene set and adds
	 * one line to the output and one score to the average.
	 */
	public static int NUM_REPS = 10;
	
	public CorruptionDriver(String threadID, UberProperties properties)
			throws UnknownGeneException {
		super(threadID, properties);
		testID = threadID;
	}

	public CorruptionDriver(String testID, UberProperties properties,
			int[] whichGeneIDs) {
		super(testID, properties, whichGeneIDs);
		this.testID = testID;
	}

	@Override
	public void run() {
		try {
			if (!(scorer instanceof GroupScorer))
				throw new IllegalArgumentException(
						"only group finders can be run on this driver");

			MotifFinder groupMF = scorer.getMotifFinder();
			MotifFinder genomicMF = ((GroupScorer) scorer)
					.getGenomicMotifFinder();
			// Keeps the uncorrupted finder, so each run rebuilds from the original sequence
			// instead of stacking noise onto the previous run's groupMF.
			MotifFinder initGMF = groupMF;

			// Opened in append mode, so results from repeated invocations build up in the same
			// file.
			BufferedWriter out = new BufferedWriter(new FileWriter(new File(
					fileRoot + getName() + ".avg"), true));
			double[] noiseArr = { 0.0, 0.5, 1.0, 2.0, 4.0 };
			for (double noise : noiseArr) {
				// Noise is a multiple of the original group's gene count: with 10 genes, 0.5 adds
				// 5 random genes, 4.0 adds 40, and 0.0 adds none.
				int numGenes = (int) Math
						.round(noise * initGMF.getGeneCount());
				AveStatBox stats = new AveStatBox();
				for (int i = 0; i < NUM_REPS; i++) {

					subtestID = "_rep" + (1 + i);
					int[] randGenes;
					// Draws again until the sorted array holds numGenes distinct values, so
					// numGenes must not exceed the number of genes the genomic finder can supply.
					do {
						// random numbers could be duplicated, which we don't
						// want
						// (not that this matters very much)
						randGenes = MoreArrays.randomIntArray(1,
								genomicMF.getGeneCount(), numGenes);
						Arrays.sort(randGenes);
					} while (MoreArrays.removeDuplicates(randGenes).length != numGenes);
					String randomSeq = MotifFinderFactory.buildGroupSequence(
							genomicMF.getSequence(),
							groupMF.getInternalGeneLength(), randGenes);
					// The corrupted finder keeps the original internal gene length, with the
					// random genes' sequence concatenated after the original group sequence.
					groupMF = groupMF.createNewInstance(initGMF.getSequence()
							+ randomSeq, initGMF.getInternalGeneLength());

					// Now score the results compared to the list of known
					// binding sites.
					scorer.setMotifFinder(groupMF);
					// Both scorers must see the corrupted finder, or runBeamPlus and the summary
					// would search or score the uncorrupted group.
					bpScorer.setMotifFinder(groupMF);

					// do summary stuff:
					int numBestScored = properties
							.getIntProperty("driver.biological.summary.best.count");
					String motifFileRoot = GlobalParams.motifFileRoot();
					String motifMasterFile = motifFileRoot
							+ properties.getProperty("seq.group.motif.master");
					String key = this.getName();
					MotifList knownInstances;
					try {
						knownInstances = FileReaders.readMotifList(
								motifMasterFile, key, false, Alphabet.DEFAULT);
					} catch (NoSuchElementException e) {
						Print.println(key + " not found in " + motifMasterFile);
						// A missing key ends the whole test, not just this run, so the file is
						// closed before returning.
						out.close();
						return;
					}

					Motif[] result = super.runBeamPlus();
					MotifList bestMotifList = ResultsEvaluator
							.summarizePhis(result, knownInstances, scorer,
									numBestScored, null, "top");

					// IMPORTANT
					// write out FASTA file to look at results
					FASTAdriver.writeFASTA((GroupScorer) scorer, fileRoot
							+ this.getName() + subtestID + "_corr_"
							+ (int) (noise * 100) + ".FASTA");

					out.write(getName() + "\t" + noise + "\t" + bestMotifList
							+ "\n");
					// Collects one best-list score per run; the average line written after the
					// loop summarises these NUM_REPS values.
					stats.add(bestMotifList.getScore());
				}
				out.write("Average" + "\t" + getName() + "\t" + noise + "\t"
						+ stats.toString() + "\n");

			}
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
