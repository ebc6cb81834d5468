/*
 * Orders motifs opposite to Motif's own compareTo by swapping the arguments.
 */
package edu.soldelix.bglab.motif;

public class ReverseScoreComparator extends MotifComparator {
	public ReverseScoreComparator() {}

	public int compare(Motif m1, Motif m2) {
		return (m2.compareTo(m1));
	}
}
