/*
 * Scorer checks. benchmark builds an occurrence scorer over yeast upstream sequences for ten
 * random gene indices and times scoring all enumerated length-6 motifs. testPrior, which main
 * runs, prints the base entropy of the first character of args[0].
 */
package edu.soldelix.bglab.test;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifUtils;
import edu.soldelix.bglab.score.Scorer;
import edu.soldelix.bglab.score.ScorerFactory;
import edu.soldelix.bglab.util.MoreArrays;
import edu.soldelix.bglab.util.Stopwatch;

public class ScoreTester {

	public static void benchmark() {
		// Ten random gene indices, with 0 and 6131 as the bounds given to randomIntArray.
		int[] group = MoreArrays.randomIntArray(0, 6131, 10);
		Scorer scorer = ScorerFactory.buildGroupScorer("OccurrenceScorer", "SuffixArrayMotifFinder", "data/genomes/", "yeast_up800Sequences", 809, group, false);
		
		Motif[] motifs = MotifUtils.enumerateMotifs(6,true);
		// The stopwatch is started just before setScores, so the printed time covers scoring only,
		// not scorer construction.
		Stopwatch timer = new Stopwatch();
		scorer.setScores(motifs);
		
		System.out.println("running time: "+timer.getElapsedTime());
	}
	
	public static void main(String[] args) throws Exception {
		testPrior(args);

	}
	
	private static void testPrior(String args[]) {
		System.out.println(Scorer.baseEntropy(args[0].charAt(0),Alphabet.FULL));
	}
}
