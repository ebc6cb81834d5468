/*
 * Records one occurrence of a motif: its sequence, its strand marker, its offset upstream of a
 * gene, and the gene name, all fixed at construction. Instances sort by gene name, then offset,
 * then strand string. getLocation reports the covered span in the strand's reading order.
 */
package edu.soldelix.bglab.motif;

public class MotifInstance implements Comparable<MotifInstance> {
	public static final String POSITIVE_STRAND = "+";
	public static final String NEGATIVE_STRAND = "-";
	
	private final String sequence;
	private final String strand;
	private final int upstreamOffset;
	private final String geneName;
	
	public MotifInstance(String sequence, String strand, int upstreamOffset,
            String geneName) {
		
        this.sequence = sequence;
		this.strand = strand;
		this.upstreamOffset = upstreamOffset;
		this.geneName = geneName;
	}
	
	/**
	 * Compare by gene name, with ties broken by position and then by strand.
	 */
	public int compareTo(MotifInstance other) {
		int compareValue = geneName.compareTo(other.geneName);
		if (compareValue == 0) {
			compareValue = upstreamOffset - other.upstreamOffset;
		}
		if (compareValue == 0) {
			compareValue = strand.compareTo(other.strand);
		}
		return compareValue;
	}
	
	public String getGeneName() {
		return geneName;
	}
	
	/**
	 * @return A human-readable string representing the location of the motif.
	 */
	public String getLocation() {
		// right is the last covered position: offset 10 with a 6-base sequence gives 15.
		final int right = upstreamOffset + sequence.length() - 1;
		final String location;
		// Any strand other than POSITIVE_STRAND is written from right to left, so the example
		// reads "15 to 10".
		if (strand.equals(POSITIVE_STRAND)) {
			location = upstreamOffset + " to " + right;
		} else {
			location = right + " to " + upstreamOffset;
		}
		return location;
	}
	
	public String getSequence() {
		return sequence;
	}
	
	public String getStrand() {
		return strand;
	}
	
	public int getUpstreamOffset() {
		return upstreamOffset;
	}
	
	public String toString() {
		return sequence + "," + strand + "," + getLocation() + "," + geneName;
	}
}
