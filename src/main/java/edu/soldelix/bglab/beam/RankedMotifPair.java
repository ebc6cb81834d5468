package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;

import java.util.Comparator;

/** 
 * A simple data class to hold a motif and the rank of the
 * target motifs to which it matches.
 */
public class RankedMotifPair implements Comparable<RankedMotifPair>, Cloneable {
	
	/** The rank of the motif, with 1 as the most significant. */
	public int rank;
	
	/** The motif that matches in that it produces a satisfactory phi score. */
	public Motif motif;
	
	/** To which motif does this motif match? */
	public Motif knownMotif;
	
	/** If true, then a match with the known motif has been found. */
	public boolean found;
	
	/** 
	 * Returns a header for this object, which can be used for file printing.
	 * The tab delimiter is used between values.
	 */
	public static String getHeader() {
		return "RANK\tFOUND?\tFOUND_INFO_SCORE\tFOUND_MOTIF\tKNOWN_INFO_SCORE\tKNOWN_MOTIF";
	}
	
	/** Creates an empty RankedMotifPair object. */
	public RankedMotifPair() {
		// Both fields share one placeholder motif; rank -1 marks an unset pair.
		motif = knownMotif = new Motif("Z", false, Alphabet.FULL);
		rank = -1;
		found = false;
	}
	
	/** Creates a <code>RankedMotifPair</code> object with the 
	 * given motifs and rank. */
	public RankedMotifPair(Motif foundMotif, Motif knownMotif, int rank) {
		this.motif = foundMotif;
		this.knownMotif = knownMotif;
		this.rank = rank;
		this.found = false;
	}

	@Override
	public Object clone() {
		try {
			RankedMotifPair rm = (RankedMotifPair)super.clone();
			rm.motif = (Motif)this.motif.clone();
			rm.knownMotif = (Motif)this.knownMotif.clone();
			return rm;
		} catch (CloneNotSupportedException e) {
			// Unreachable, since this class implements Cloneable.
			return null;
		}
	}

	@Override
	public int compareTo(RankedMotifPair obj) {
		// Ascending rank, so Integer.MAX_VALUE (no match) sorts last; ties go by found motif. The
		// subtraction stays in range only while both ranks are non-negative.
		int value = rank - obj.rank;
		if (value == 0) value = this.motif.compareTo(obj.motif);
		return value;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean isEqual = super.equals(obj);
		if (!isEqual) {
			// Only valid for RankedMotifPair arguments; other types throw ClassCastException.
			isEqual = compareTo((RankedMotifPair)obj) == 0;
		}
		return isEqual;
	}
	
	/** Use this method to mark this motif pair as being found or missed. */
	public void setFound(boolean b) {
		found = b;
	}
	
	@Override
	public String toString() {
		String theRank;
		// Integer.MAX_VALUE means no match and prints as "-".
		if (this.rank == Integer.MAX_VALUE) theRank = "-";
		else theRank = String.valueOf(this.rank);
		return (theRank + "\t" + this.found + "\t" + this.motif + "\t" + this.knownMotif);
	}
	
	/** Compares two motif pairs based on the found motif. */
	public static class FoundMotifComparator implements Comparator<RankedMotifPair> {
		@Override
		public int compare(RankedMotifPair o1, RankedMotifPair o2) {
			return o1.motif.compareTo(o2.motif);
		}
	}
}
