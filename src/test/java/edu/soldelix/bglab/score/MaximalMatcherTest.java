/*
 * Checks MaximalMatcher on one sequence: found motifs whose hits overlap into a single island
 * matching the known site's extent must give a phi of exactly 1.0.
 */
package edu.soldelix.bglab.score;

import static org.junit.Assert.assertEquals;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.SuffixArrayMotifFinder;

import org.junit.Test;

public class MaximalMatcherTest {

	@Test
	public void anIslandReachesAsFarAsItsLongestHit() {
		// Hits at 0-9, 3-5, 7-9 and 8-13 make one island, 0-13, the same as the known site's.
		MotifList found = new MotifList(new Motif[] { Motif.parseMotif("gcatgcatgc,r", Alphabet.FULL),
				Motif.parseMotif("tgc,r", Alphabet.FULL), Motif.parseMotif("gcaaaa,r", Alphabet.FULL) });
		// The known site is the whole sequence before the closing $, so its one hit covers 0-13.
		MaximalMatcher matcher = new MaximalMatcher(found, new MotifList(Motif.parseMotif("gcatgcatgcaaaa,r", Alphabet.FULL)),
				new SuffixArrayMotifFinder("gcatgcatgcaaaa$", 0));
		assertEquals(1.0, matcher.computePhi(), 0);
	}
}
