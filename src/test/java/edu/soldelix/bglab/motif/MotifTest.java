package edu.soldelix.bglab.motif;

import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * Motif expansion as the searches of several threads use it.
 */
public class MotifTest {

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
