package edu.soldelix.bglab.motif;

/**
 * Designed to order motifs by score.
 */
public class ScoreComparator extends MotifComparator {
	public ScoreComparator() {}

	public int compare(Motif m1, Motif m2) {
		// Uses Motif's natural order as is.
		return (m1.compareTo(m2));
	}
	
	/**
	 * Equality defers to Motif.equals.
	 */
	public boolean equals(Motif m1, Motif m2) {
		return m1.equals(m2);
	}
}
