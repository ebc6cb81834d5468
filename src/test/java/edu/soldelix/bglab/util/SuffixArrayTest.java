/*
 * Checks SuffixArray and SuffixArrayMotifFinder against plain String.indexOf scans: hit positions
 * and begin-to-end range sizes over a seeded random sequence, and motif counts on one or both
 * strands.
 */
package edu.soldelix.bglab.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.search.SuffixArrayMotifFinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class SuffixArrayTest {

	private static int[] scan(String seq, String pattern) {
		List<Integer> hits = new ArrayList<>();
		// Restarting at i + 1 keeps overlapping hits, such as those of "aaaa" in the closing run.
		for (int i = seq.indexOf(pattern); i >= 0; i = seq.indexOf(pattern, i + 1))
			hits.add(i);
		return hits.stream().mapToInt(Integer::intValue).toArray();
	}

	@Test
	public void findAgreesWithAPlainScan() {
		Random random = new Random(3);
		// The leading underscores and a $ after each 299 random bases give rarer patterns to find.
		StringBuilder sb = new StringBuilder("______");
		for (int i = 0; i < 3000; i++)
			sb.append(i % 300 == 299 ? '$' : "acgt".charAt(random.nextInt(4)));
		String seq = sb.append("aaaaaaaa$").toString();
		SuffixArray sa = new SuffixArray(seq);
		for (String pattern : new String[] { "a", "acg", "aaaa", "gattaca", "_", "$", "zz" }) {
			assertArrayEquals(pattern, scan(seq, pattern), sa.find(pattern));
			assertEquals(pattern, scan(seq, pattern).length, sa.findEnd(pattern) - sa.findBegin(pattern));
		}
	}

	@Test
	public void finderCountsAgreeWithAPlainScanOnBothStrands() {
		String seq = "acgtgactcagttgactcaggg$ctgagtcaaaa$";
		SuffixArrayMotifFinder mf = new SuffixArrayMotifFinder(seq, 0);
		assertEquals(2, mf.count(new Motif("tgactcag", false, Alphabet.FULL)));
		// Counting both strands adds the hit of ctgagtca, the reverse complement of tgactcag.
		assertEquals(3, mf.count(new Motif("tgactcag", true, Alphabet.FULL)));
		assertEquals(2, mf.count("gactc"));
	}
}
