package edu.soldelix.bglab.util;

public class Gaussian {
	public static final double ROOT2PI = Math.sqrt(2*Math.PI);
	/**
	 * Compute the probability density of this gaussian at a single point.
	 * @param mean mean of the gaussian
	 * @param SD of the gaussian
	 * @param x point in question
	 * @return probability density
	 */
	public static double pointProb(double mean, double SD, double x) {
		// Normal density; at x = mean with SD 1 it is 1/sqrt(2*pi), about 0.399.
		return (1/(SD * ROOT2PI)) * Math.exp(-(x - mean)*(x - mean)/(2*SD*SD));
	}
}
