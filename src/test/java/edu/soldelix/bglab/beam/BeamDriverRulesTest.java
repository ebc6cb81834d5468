/*
 * Checks the rules that the beam package's searches depend on, each on a driver built for AP1's
 * genes 1 to 10 of TestData. Each test builds its own driver through driver(), so one test's flags
 * reach only its own driver. Motifs are given fixed scores by scored(), so the filter and merge
 * checks depend only on those numbers and not on a scorer.
 */
package edu.soldelix.bglab.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.soldelix.bglab.TestData;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.util.UberProperties;

import org.junit.Test;

/**
 * The rules the searches rest on, on the AP1 group of TestData.
 */
public class BeamDriverRulesTest {

	/**
	 * The array is "-pf <organism>.param" followed by the caller's flags, as on a command line.
	 * out.root is set after parsing, so every driver writes under "rules" in the temporary root.
	 */
	private static BeamDriver driver(String... flags) {
		String root = TestData.ROOT + "/rules/";
		String[] args = new String[flags.length + 2];
		args[0] = "-pf";
		args[1] = TestData.ORGANISM + ".param";
		System.arraycopy(flags, 0, args, 2, flags.length);
		UberProperties properties = Scope.parseCommands(args);
		properties.setProperty("out.root", root);
		// Genes 1 to 10 are the genes where TestData planted AP1's motif.
		BeamDriver driver = BeamDriverFactory.buildBeamDriver("AP1", properties, new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
		driver.setVerboseSave(false);
		return driver;
	}

	/**
	 * The score is given under the label "test", so no scorer runs for these motifs.
	 */
	private static Motif scored(String motif, double score) {
		Motif m = Motif.parseMotif(motif, Alphabet.FULL);
		m.setScore(score, "test");
		return m;
	}

	@Test
	public void beamGrowthKeepsTheBestOfEveryLength() throws Exception {
		// With beam width 5, 8 results and a maximum length of 8, exactly 8 motifs must come back
		// in non-increasing score order. The best of them must match the planted AP1 site and be
		// tagged BEAM.
		Motif[] result = driver("-bw", "5", "-brs", "8", "-bmlmax", "8").runBeamEtc();
		assertEquals(8, result.length);
		for (int i = 1; i < result.length; i++)
			assertTrue(result[i - 1].getScore() >= result[i].getScore());
		assertTrue(result[0].toString(), TestData.matches(result[0].toString(), TestData.AP1));
		assertEquals("BEAM", result[0].getAlgorithm());
	}

	@Test
	public void phiFilterDropsNearDuplicatesOfABetterMotif() throws Exception {
		// nearDuplicate is the best motif with its last base dropped, and it comes first in the
		// input. With the 0.3 threshold, only the best motif and the unrelated CCG motif remain,
		// in that order.
		Motif best = scored("tgactcag,R", 9), nearDuplicate = scored("tgactca,R", 5), other = scored("ccgcggaa,R", 1);
		Motif[] kept = driver().runFilterEtc(new Motif[] { nearDuplicate, other, best }, "BEAM", 0.3);
		assertEquals(2, kept.length);
		assertEquals(best, kept[0]);
		assertEquals(other, kept[1]);
	}

	@Test
	public void mergeKeepsTheHigherScoreOfAMotifFoundTwice() throws Exception {
		// The AP1 motif is in both lists, scored 5 and 9. The merge must give 2 distinct motifs,
		// with the AP1 motif first at 9.
		Motif[] merged = driver().runMergeEtc(new Motif[][] { { scored("tgactcag,R", 5) },
				{ scored("tgactcag,R", 9), scored("ccgcggaa,R", 7) } });
		assertEquals(2, merged.length);
		assertEquals(9, merged[0].getScore(), 0);
	}

	@Test
	public void ambiguizerOnlyTakesChangesThatImproveTheScore() throws Exception {
		BeamDriver driver = driver();
		Motif m = Motif.parseMotif("tgactcag,R", Alphabet.FULL);
		// The scorer returns the starting score. mutate, with a limit of 3, must leave the input's
		// sequence unchanged and return a score at least as high, with no more than 3 ambiguous
		// bases.
		double before = driver.getScorer().setScore(m);
		Motif result = Ambiguizer.mutate(m, driver.getScorer(), 3);
		assertEquals("tgactcag", m.getSequence());
		assertTrue(result.getScore() >= before);
		assertTrue(result.getAmbiguousBaseCount() <= 3);
	}

	@Test
	public void bayesDeltaSigGrowsWithTheDeltaWithinZeroAndOne() {
		// Only the second argument differs between the three objects. 0.5 and 2 give probabilities
		// strictly between 0 and 1, with 2 the higher, and -1 gives exactly 0.
		double low = new BayesDeltaSig(null, 1, 0.5, 1, 4, 4, 8).calcProb();
		double high = new BayesDeltaSig(null, 1, 2, 1, 4, 4, 8).calcProb();
		assertTrue(0 < low && low < high && high < 1);
		assertEquals(0, new BayesDeltaSig(null, 1, -1, 1, 4, 4, 8).calcProb(), 0);
	}
}
