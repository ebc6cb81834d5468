/*
 * Tests whether signal and phi grow in step with mutation. It reads the known motif list for this
 * driver's name and collects its distinct motifs. Each motif that occurs in the group is mutated
 * by Ambiguizer with maxR 4 and rescored, and its phi against the known list is compared before
 * and after. One tab-separated summary line is printed with the count, the best mutated motif, the
 * largest signal gain and the best starting and ending phi.
 */
package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.io.FileWriters;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.util.NiceFormatter;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

import java.io.IOException;
import java.util.HashSet;
import java.util.NoSuchElementException;

/**
 * 
 * Code to run the simple test used in the ISMB paper to show that the signal
 * isn't linear in the number of mutations.
 *
 */
public class LinearityTesterDriver extends BeamDriver {

	public LinearityTesterDriver(String threadID, UberProperties properties)
			throws UnknownGeneException {
		super(threadID, properties);
	}

	public LinearityTesterDriver(String threadID, UberProperties properties,
			int[] group) {
		super(threadID, properties, group);
	}

	private void prismISMB_table2(MotifList ml) {
		Print.println("here we go!!!!!");
		int count = 0;
		double maxSig = 0;
		double maxPhi = 0;
		double bestStartPhi = 0;
		double bestEndPhi = 0;
		Motif bestEndM = null;
		// The set removes duplicate motifs after setFlag(true), so each distinct motif is tested
		// once; sizing it at twice the list length avoids rehashing.
		HashSet<Motif> workingSet = new HashSet<Motif>(ml.size() * 2);
		for (int i = 0; i < ml.size(); i++) {
			workingSet.add(ml.get(i).setFlag(true));
		}
		Motif[] marr = new Motif[workingSet.size()];
		workingSet.toArray(marr);
		for (Motif m : marr) {
			scorer.setScore(m);
			// Only motifs with at least one occurrence in the group are mutated and counted.
			if (scorer.getMotifFinder().count(m) > 0) {
				Motif result = Ambiguizer.mutate(m, scorer, 4 /* maxR */);
				scorer.setScore(result);
				double m_phi = scorer.computePhi(m, ml);
				double result_phi = scorer.computePhi(result, ml);
				double deltaSig = result.getScore() - m.getScore();
				double deltaPhi = result_phi - m_phi;
				// Infinite score differences are left out of maxSig; because maxSig starts at 0,
				// only gains register, and 0 is printed when no mutation raises the score.
				if (!Double.isInfinite(deltaSig))
					maxSig = Math.max(deltaSig, maxSig);
				maxPhi = Math.max(deltaPhi, maxPhi);
				count++;
				bestStartPhi = Math.max(m_phi, bestStartPhi);
				// bestEndPhi starts at 0, so bestEndM stays null unless some mutated motif has a
				// phi above 0.
				if (result_phi > bestEndPhi) {
					bestEndPhi = result_phi;
					bestEndM = result;
				}
			}
		}
		// Nothing is printed when no mutated motif reached a positive phi.
		if (bestEndM != null)
			System.out.println(getName() + "\t" + count + "\t"
					+ bestEndM.getSequence() + "\t" + NiceFormatter.format(maxSig)
					+ "\t" + NiceFormatter.format(bestStartPhi) + "\t"
					+ NiceFormatter.format(bestEndPhi));
	}

	@Override
	public void run() {
		String motifFileRoot = GlobalParams.motifFileRoot();
		String motifMasterFile = motifFileRoot
				+ properties.getProperty("seq.group.motif.master");
		String key = this.getName();
		MotifList ml = null;
		try {
			ml = FileReaders.readMotifList(motifMasterFile, key, false,
					Alphabet.DEFAULT);
		} catch (IOException e) {
			Print.println(key + " not found in " + motifMasterFile);
			return;
		} catch (NoSuchElementException e) {
			Print.println(key + " not found in " + motifMasterFile);
			return;
		}
		// The progress file is set only when this property is true, before the search starts.
		if (properties.getBooleanProperty("out.progress.write"))
			FileWriters.setProgressFile(fileRoot + testID + subtestID
					+ "_progress.txt");
		prismISMB_table2(ml);
	}

}
