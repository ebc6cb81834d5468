package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.score.Scorer;

/**
 * PRISM's step: makes a motif more degenerate where that raises its score.
 */
public class Ambiguizer {

	/**
	 * Widens one position at a time to the IUPAC code that also admits one more base, taking
	 * each time the change that scores best, while the score improves.
	 * 
	 * @param m            the motif, left unchanged
	 * @param scorer       scores the candidates
	 * @param maxMutations the most positions widened
	 * @return a scored new motif, m's copy when no change improves it
	 */
	public static Motif mutate(Motif m, Scorer scorer, int maxMutations) {
		Motif best = (Motif) m.clone();
		scorer.setScore(best);
		Alphabet alf = best.getAlphabet();
		for (int r = 0; r < maxMutations; r++) {
			Motif next = best;
			String seq = best.getSequence();
			for (int p = 0; p < seq.length(); p++) {
				for (char b : Alphabet.DEFAULT_PRIMARY.getChars()) {
					char c = alf.unionOf(seq.charAt(p), b);
					if (c == seq.charAt(p))
						continue;
					Motif candidate = best.setBase(c, p);
					if (scorer.setScore(candidate) > next.getScore())
						next = candidate;
				}
			}
			if (next == best)
				break;
			best = next;
		}
		return best;
	}
}
