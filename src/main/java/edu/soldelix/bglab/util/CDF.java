package edu.soldelix.bglab.util;

/**
 * Theoretical distribution for KS.computeOneSampleKS; results belong in [0,1].
 */
public interface CDF {
	/**
	 * Given a datapoint x, returns what fraction of the population
	 * has a value lower than x
	 * @param x the datapoint
	 * @return the fraction of the population with a value lower than x
	 */
	public double computeCDF(double x); 
}
