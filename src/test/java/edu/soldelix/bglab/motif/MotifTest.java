package edu.soldelix.bglab.motif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Motif rules the searches rest on, and motif expansion as the searches of several threads use it.
 */
public class MotifTest {

	@Test
	public void motifsKeepTheirIdentityThroughParsingCopiesAndUnions() throws Exception {
		// Read as written, the reverse complement still finds its twin in a hash set.
		Motif asRead = Motif.parseMotif("tgactcag,R", Alphabet.FULL, true);
		assertTrue(new HashSet<>(Collections.singleton(Motif.parseMotif("tgactcag,R", Alphabet.FULL))).contains(asRead));
		// Uniting a list of one leaves the listed motif as it was.
		Motif listed = Motif.parseMotif("nnacgtnn,R", Alphabet.FULL);
		new MotifList(listed).uniteMotifs();
		assertEquals("nnacgtnn", listed.getSequence());
		// A motif too short to overlap a long one enough is simply not the same.
		assertFalse(new OverlapComparator().equals(Motif.parseMotif("acg,R", Alphabet.FULL),
				Motif.parseMotif("acgtacgtacgtacgt,R", Alphabet.FULL)));
		// Under ACGTRY, a lies in r (ag) and c in y (ct).
		assertEquals("ar", new String(Alphabet.ACGTRY.supersetsOf('a')));
		assertEquals("cy", new String(Alphabet.ACGTRY.supersetsOf('c')));
	}

	@Test
	public void expansionsOfTwoThreadsStayTheirOwn() throws Exception {
		AtomicBoolean wrong = new AtomicBoolean();
		Thread[] threads = new Thread[2];
		for (int t = 0; t < threads.length; t++) {
			Motif motif = Motif.parseMotif(t == 0 ? "gattsc,R" : "ccgwac,R", Alphabet.FULL);
			String[] expected = motif.expandAsStrings().clone();
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 1000000 && !wrong.get(); i++)
					if (!Arrays.equals(expected, motif.expandAsStrings()))
						wrong.set(true);
			});
		}
		for (Thread thread : threads)
			thread.start();
		for (Thread thread : threads)
			thread.join();
		assertFalse(wrong.get());
	}
}
