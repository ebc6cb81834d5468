package edu.soldelix.bglab.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;

import org.junit.Test;

/**
 * Rules of the finders and the Markov model that the searches and their scorers rest on.
 */
public class SearchRulesTest {

	@Test
	public void findersFollowTheOverlapSettingAndPlaceHitsInAnyPart() {
		SuffixArrayMotifFinder finder = new SuffixArrayMotifFinder("aaaa$", 0);
		Motif aa = Motif.parseMotif("aa,r", Alphabet.FULL);
		assertEquals(3, finder.count(aa));
		finder.setDiscardOverlaps(true);
		assertEquals(2, finder.count(aa));
		// The hits of a composite lie in its second part only, shifted past the first.
		FindResults hits = new CompositeMotifFinder(new SuffixArrayMotifFinder("acgtacgt$", 0),
				new SuffixArrayMotifFinder("ttgattacatt$", 0)).findResults(Motif.parseMotif("gattaca,r", Alphabet.FULL));
		assertEquals(11, hits.first());
		assertEquals(11, hits.last());
	}

	@Test
	public void markovModelDrawsFromItsCountsAndComparesModelsOfOtherOrders() {
		MarkovModel cs = new MarkovModel("cccccccccc$", 0);
		cs.generateModel(1);
		// With pseudo-counts c is drawn about four times in five.
		int c = 0;
		for (int i = 0; i < 200; i++)
			if (cs.getRandomBase() == 'c')
				c++;
		assertTrue(c > 100);
		MarkovModel higher = new MarkovModel("cccccccccc$", 0);
		higher.generateModel(2);
		assertTrue(!Double.isNaN(cs.crossEntropy(higher)));
	}
}
