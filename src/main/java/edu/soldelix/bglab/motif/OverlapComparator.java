package edu.soldelix.bglab.motif;

/**
 * Determines equality of motifs based on their degree of overlap.  Two motifs
 * m1 and m2 are considered equal for the purposes of this comparator if they
 * overlap by at least a given fraction (by default half) of their average length.
 *
 */
public class OverlapComparator extends SequenceComparator {
	public static final double MIN_OVERLAP = 0.5;
	
	private final double minOverlap;
	
	public OverlapComparator() {
		this.minOverlap = MIN_OVERLAP;
	}
	
	public OverlapComparator(double minOverlap) {
		this.minOverlap = minOverlap;
	}
	
	public boolean equals(Motif m1, Motif m2) {
		// Rounded up: lengths 6 and 8 at 0.5 give 3.5, then 4.
		int minShared = (int)Math.ceil(minOverlap * (m1.length() + m2.length()) / 2.0);
		Motif shorter, longer;
		if (m1.length() < m2.length()) {
			shorter = m1;
			longer = m2;
		} else {
			shorter = m2;
			longer = m1;
		}
		// The longer motif is padded at both ends so the shorter can overhang by this much.
		// Shorter 6 with minShared 4 gives 2. A shorter motif below minShared cannot overlap enough.
		int maxExtention = (shorter.length() - minShared);
		if (maxExtention < 0)
			return false;
		String ext = Alphabet.N_STRING[maxExtention];
		Motif newLonger = new Motif(ext + longer.getSequence() + ext, longer.useRevComp(), longer.getAlphabet());
		return shorter.equivalentTo(newLonger, 0.0);
	}
}
