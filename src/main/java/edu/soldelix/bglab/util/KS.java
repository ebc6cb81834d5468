package edu.soldelix.bglab.util;

public class KS {

	/**
	 * The series stops once a term falls below 0.001 of the previous term or 1e-8 of the running
	 * sum.
	 */
	public static final double MIN_TERM_DELTA = 0.001;
	public static final double MIN_SUM_DELTA = 1e-8;

	/**
	 * Compare the sample {@code data} against a theoretical distribution.
	 * 
	 * <p>
	 * From {@code data} is created an empirical CDF for the data.
	 * The supplied {@code func} must produce values in [0,1]. Then 
	 * sorts through each data point, maintaining a max and min deviation of this
	 * distribution's CDF from the theoretical expectation given by {@code func}.
	 *
	 * @param data
	 *            the sample used
	 * @param func
	 *            the theoretical CDF
	 *
	 * @return the probability of the statistic V = D+ - D- under {@link #probKS(double)}
	 */
	public static double computeOneSampleKS(final int[] data, final CDF func) {
		// data must be sorted ascending; the empirical CDF is read from index order.
		double maxDp = 0;
		double maxDm = 0;
		final double length = data.length;
		double S_last = 0;
		for (int i = 0; i < length; i++) {
			final double S_this = (i+1)/length;
			final double cdf = func.computeCDF(data[i]);
			// Checks both sides of each step; with n = 4 and i = 1, S_last is 0.25 and S_this 0.5.
			final double dt_this = S_this - cdf;
			final double dt_last = S_last - cdf;
			double dt;
			if ((dt = Math.max(dt_this, dt_last)) > maxDp)
				maxDp = dt;
			if ((dt = Math.min(dt_this, dt_last)) < maxDm)
				maxDm = dt;
			S_last = S_this;
		}
		// maxDm is never positive, so V adds the largest deviations above and below.
		final double V = maxDp - maxDm;
		final double sqN = Math.sqrt(length);
		// Scaled size; for n = 100, 10 + 0.155 + 0.024 = 10.179.
		return probKS((sqN + 0.155 + 0.24/sqN)*V);
	}

	/**
	 * Compare two input distributions.
	 * Computes the quantity 
	 * V_n,m = {D^+_n,m -D^-_n,m}.
	 * The quantities D^+_n,m and D^-_n,m are the maximum and minimum
	 * differences between two empirical CDFs.
	 *
	 * @param data1 the first sample of the test
	 * @param data2 the second sample of the test
	 *
	 * @return the probability of V_n,m under {@link #probKS(double)}
	 */
	public static double computeTwoSampleKS(final int[] data1, final int[] data2) {
		// Both arrays must be sorted ascending.
		double maxDp = 0;
		double maxDm = 0;
		int i1 = 0; int i2 = 0;
		final double length1 = data1.length; final double length2 = data2.length;
		double S1 = 0; double S2 = 0;
		while (i1 < data1.length && i2 < data2.length) {
			final int d1 = data1[i1]; final int d2 = data2[i2];
			//if we have equal values in both samples
			//increment both, one at a time
			if (d1 <= d2) S1 = ++i1 / length1;
			if (d2 <= d1) S2 = ++i2 / length2;
			final double dt = S1 - S2;
			if (dt > maxDp) maxDp = dt;
			if (dt < maxDm) maxDm = dt;
		}
		final double V = maxDp - maxDm;
		// Effective size n*m/(n+m); two samples of 100 give 50.
		final double sqN = Math.sqrt(length1*length2/(length1 + length2));
		return probKS((sqN + 0.155 + 0.24/sqN)*V);
	}

	/**
	 * Get the Uniform Distribution's CDF associated with this univariate 
	 * Uniform Distribution.
	 * 
	 * @return the Uniform CDF
	 */
	public static CDF getUniformCDF(final double min, final double max){
		return new CDF() {

			@Override
			public double computeCDF(final double x) {
				// Not clamped; x outside [min, max] gives values outside [0,1].
				return (x-min)/(max-min);
			}
		};
	}

	/**
	 * Computes the probability that a number randomly drawn
	 * from the distribution
	 * Q(lambda) = 2 \sum^{\infty}_{j=1} (4*j^2*lambda^2 - 1) exp(-2*lambda^2*j^2)
	 * will be greater than the positive lambda.
	 * Returns 1 if the series does not converge within 49 terms.
	 * @param lambda the scaled test statistic
	 * @return the probability
	 */
	public static double probKS(final double lambda){
		// Below 0.4 the probability is taken as 1.
		if (lambda < 0.4)
			return 1.0;
		final double lambdaSquared = lambda*lambda;
		double sum = 0;
		double lastTerm = 0;
		for (int i = 1; i < 50; i++){
			final double iSquared = i*i;
			final double fac = iSquared*lambdaSquared;
			final double term = (4*fac - 1) * Math.exp(-2*fac);
			final double termBeforeLast = lastTerm;
			lastTerm = term;
			sum += term;
			// The first term is negative below lambda 0.5; the later ones are positive.
			if (i > 1 && (term <= 0 || term <= MIN_TERM_DELTA*termBeforeLast || 
					term <= MIN_SUM_DELTA*sum))
				break;
			// No convergence within 49 terms yields 1.
			if (i == 49)
				return 1;
		}
		return 2*sum;
	}
}
