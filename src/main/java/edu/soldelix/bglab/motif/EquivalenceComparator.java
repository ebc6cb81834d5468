/*
 * Treats two motifs as equal when they are equivalent at a minimum coverage, which is 0.5 unless
 * given.
 */
package edu.soldelix.bglab.motif;

public class EquivalenceComparator extends SequenceComparator {

    protected double minCoverage;

    public EquivalenceComparator() {
	minCoverage = 0.5;
    }

    public EquivalenceComparator(double minCov) {
	minCoverage = minCov;
    }

    @Override
    public boolean equals(Motif m1, Motif m2) {
	return m1.equivalentTo(m2, minCoverage);
    }

}
