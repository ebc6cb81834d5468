package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifInstance;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.search.SearchUtils;
import edu.soldelix.bglab.util.NiceFormatter;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

/**
 * <p>
 * Scores a single, specified motif against its group.
 * </p>
 * 
 * @see Scope
 * 
 */
public class ScoreDriver extends BeamDriver {

	public ScoreDriver(String threadID, UberProperties properties) throws UnknownGeneException{
		super(threadID, properties);
	}

	/** creates a driver identical to the one returned by <code>BeamDriverFactory.buildBeamDriver(String, UberProperties)</code>
	 * except that it's reconfigured to key on the group specified in the array of ints specified. */
	public ScoreDriver(String threadID, UberProperties properties, int[] group) {
		super(threadID, properties, group);
	}

	/**
	 * Parses the motif in out.sum.test.value over Alphabet.FULL, sets it on the scorer, then
	 * prints its counts and every instance found.
	 */
	@Override
	public void run() {
		MotifFinder mf = scorer.getMotifFinder();
		Motif m = Motif.parseMotif(properties.getProperty("out.sum.test.value"),Alphabet.FULL);
		MotifInstance[] instances = SearchUtils.getMotifInstances(m,mf);
		// Start positions per gene equal the average length minus the motif length plus 1. For
		// example, length 1000 with an 8-long motif gives 993.
		double motifsPerGroupGene = mf.getAvgGeneLength() - m.length() + 1;
		// Truncated to int: 50 genes times 993 positions gives 49650 trials.
		int groupTrialCount = (int)(mf.getGeneCount()*motifsPerGroupGene);
		scorer.setScore(m);
		
		Print.println("########################################");
		Print.println(m);
		Print.println("Occurs " + mf.count(m) + " distinct times (" + mf.strandCount(m) + " times on both strands) out of " + groupTrialCount + " trials.");
		Print.println("Average gene length: " + NiceFormatter.format(mf.getAvgGeneLength()) + " num genes: " + mf.getGeneCount());
		for(MotifInstance i: instances) Print.println("\t" + i);
	}


	 
}
