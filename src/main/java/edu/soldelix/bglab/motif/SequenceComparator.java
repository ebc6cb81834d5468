package edu.soldelix.bglab.motif;

/**
 * Orders motifs based on their primary sequence instances.  Note that this means that
 * a motif and its revcomp may not be adjacent, as their alphabetically lowest instantiations
 * may be quite different.
 */
public class SequenceComparator extends MotifComparator {
	public SequenceComparator() {}
	
	public int compare(Motif m1, Motif m2) {
		String seq1 = getAlphabeticallyFirstSequence(m1);
		String seq2 = getAlphabeticallyFirstSequence(m2);
		int order = seq1.compareTo(seq2);
		if (order == 0) {
			// When keys tie, the motif without revcomp comes first.
			if (!m1.useRevComp() && m2.useRevComp()) { return -1; }
			if (m1.useRevComp() && !m2.useRevComp()) { return 1; }
		}
		return order;
	}
	
	private String getAlphabeticallyFirstSequence(Motif m) {
		String s = m.getSequence();
		if (!m.useRevComp()) {
			return s;
		}
		String rcs = m.getRevCompSequence();
		// Revcomp motifs are keyed by the lesser of the sequence and its reverse complement.
		if (s.compareTo(rcs) < 0) {
			return s;
		}
		return rcs;
	}
}
