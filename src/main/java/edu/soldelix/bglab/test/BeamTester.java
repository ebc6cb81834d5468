/*
 * Small hand-run drivers for motif-search helpers; main runs only the random-neighbour check. That
 * check builds a suffix-array finder over a fixed string and prints five random neighbours of the
 * motif given as the first argument. The other methods build a beam driver or scorer from
 * properties or a fixed gene group. They then print a mutated motif, run the driver, or print
 * flanking sequences.
 */
package edu.soldelix.bglab.test;

import edu.soldelix.bglab.beam.Ambiguizer;
import edu.soldelix.bglab.beam.BeamDriver;
import edu.soldelix.bglab.beam.BiologicalBeamDriver;
import edu.soldelix.bglab.beam.Scope;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.score.Scorer;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.search.SearchUtils;
import edu.soldelix.bglab.search.SuffixArrayMotifFinder;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.UberProperties;

public class BeamTester {

	public static void main(String[] args) throws Exception {
		testGetRandSequence(args);
		
	}
	
	public static void testAmbiguizer(String[] args) throws UnknownGeneException {
		UberProperties properties = Scope.parseCommands(args);
		Scorer scorer = new BeamDriver("test", properties).getScorer();
		
		// The motif text is parsed with the full alphabet, and its score is set before mutate is
		// called.
		Motif m = Motif.parseMotif("ttttgcgcg,r", Alphabet.FULL);
		
		scorer.setScore(m);
		
		Motif result = Ambiguizer.mutate(m, scorer, 5);
		
		Print.println(m+" --> "+result);
	}
	
	public static void testGetTop() {
		
	}
	
	
	private static void testGetRandSequence(String[] args) {
		String seq = "aaccaccaccc##gaggaggga#$$$$$ttattatattt#gcccggcgcc#";
		
		// A gene length of 0 is passed with the fixed test string.
		MotifFinder mf = new SuffixArrayMotifFinder(seq, 0);
		
		// Needs at least one argument, which is trimmed before the motif is built.
		Motif m = new Motif(args[0].trim(), false, Alphabet.FULL);
		
		Print.printArray(SearchUtils.getRandomNeighbors(5, m, mf));
		
	}

	public static void testBiologicalDriver() {
		int[] group = {1, 4, 23, 5, 2 ,3};
		BeamDriver driver = new BiologicalBeamDriver("test", UberProperties.DEFAULT_PROPERTIES , group);
		driver.run();
		
	}
	
	public static void testSearchUtils(String[] args) {
		int[] group = {1, 4, 23, 5, 2 ,3};
		Scorer scorer = new BiologicalBeamDriver("test", UberProperties.DEFAULT_PROPERTIES , group).getScorer();
		MotifFinder finder = scorer.getMotifFinder();
		
		// Arguments are read as begin, motif, end, in that order, so the motif goes in the middle
		// position.
		int begin = Integer.parseInt(args[0]);
		int end = Integer.parseInt(args[2]);
		Motif motif = Motif.parseMotif(args[1], Alphabet.FULL);
		
		Print.printArray(SearchUtils.getFlankingSequences(begin, motif, end, finder));
	}
	
}
