package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.util.Stopwatch;
import edu.soldelix.bglab.util.UberProperties;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * The SCOPE search on a known group, whose results are compared with the group's known motifs
 * in seq.group.motif.master; the phis of each search's best motifs go to out.root/NAME.sum.
 */
public class BiologicalBeamDriver extends BeamDriver {

	private MotifList knownInstances;
	private BufferedWriter summary;

	/**
	 * @param threadID   the group's key
	 * @param properties
	 * @throws UnknownGeneException
	 */
	public BiologicalBeamDriver(String threadID, UberProperties properties) throws UnknownGeneException {
		super(threadID, properties);
	}

	/**
	 * @param threadID   the group's key
	 * @param properties
	 * @param group      the gene numbers of the group
	 */
	public BiologicalBeamDriver(String threadID, UberProperties properties, int[] group) {
		super(threadID, properties, group);
	}

	@Override
	public void run() {
		String motifMasterFile = GlobalParams.motifFileRoot() + properties.getProperty("seq.group.motif.master");
		try {
			knownInstances = FileReaders.readMotifList(motifMasterFile, getName(), false, Alphabet.DEFAULT);
			summary = new BufferedWriter(new FileWriter(fileRoot + getName() + subtestID + ".sum"));
			runBeamPlus();
			summary.close();
		} catch (NoSuchElementException e) {
			throw new RuntimeException(getName() + " not found in " + motifMasterFile, e);
		} catch (IOException e) {
			throw new RuntimeException("in " + getName(), e);
		}
	}

	/**
	 * Writes, besides the filtered motifs, how the section's best motifs match the known ones.
	 */
	@Override
	public void saveFilterResults(Motif[] motifs, String section, Stopwatch timer) throws IOException {
		super.saveFilterResults(motifs, section, timer);
		String count = section.equals("BEAM") ? "beam" : section.equals("PRISM") ? "ambiguizer"
				: section.equals("SPACER") ? "bipartite" : "best";
		ResultsEvaluator.summarizePhis(motifs, knownInstances, scorer,
				properties.getIntProperty("driver.biological.summary." + count + ".count"), summary, section);
	}
}
