package edu.soldelix.bglab.util;

public class Poisson {

	private static final int MIN_COUNT = 10;

	/**
	 * Computes the probability of observing k or more events when lambda events
	 * are expected.
	 * 
	 * The minimum sum used will be computed as (int) lambda or MIN_COUNT,
	 * whichever is larger.
	 */
	public static double cumProb(int k, double lambda) {
		return cumProb(k, lambda, MIN_COUNT);
	}

	/**
	 * Computes the probability of observing k or more events when lambda events
	 * are expected. The lambda parameter should therefore be (number of
	 * experiments * probability of observing a successful experiment).
	 * 
	 * This calculation will add a minimum of minCount to the sum.
	 * 
	 * The minimum sum used will be computed as (int) lambda or minCount,
	 * whichever is larger.
	 */
	public static double cumProb(int k, double lambda, int minCount) {
		double sum = 0;
		// Sums terms from k to k + max((int) lambda, minCount) inclusive, e.g. k = 3 and lambda =
		// 2.5 sum terms 3 to 13. The tail past stop is left out.
		int stop = k + Math.max((int) lambda, minCount);
		while (k <= stop) {
			double pointProb = pointProb(k++, lambda);
			// Terms that come out NaN or infinite are skipped rather than spoiling the whole sum.
			if (!Double.isNaN(pointProb) && !Double.isInfinite(pointProb))
				sum += pointProb;
		}
		return sum;
	}

	/**
	 * Computes the probability of observing k or more successful events in N
	 * trials when each trial has probability of success p.
	 * 
	 * The minimum sum used will be N * p or MIN_COUNT, whichever is larger.
	 */
	public static double cumProb(int N, int k, double p) {
		return cumProb(N, k, p, MIN_COUNT);
	}

	/**
	 * Computes the probability of observing k or more successful events in N
	 * trials when each trial has probability of success p. This calculation
	 * will add a minimum of minCount to the sum.
	 * 
	 * The minimum sum used will be N * p or minCount, whichever is larger.
	 */
	public static double cumProb(int N, int k, double p, int minCount) {
		// The binomial is approximated by a Poisson with lambda = N * p.
		return cumProb(k, N * p, minCount);
	}

	/**
	 * Computes the probability of observing k events when lambda events are
	 * expected. The lambda parameter should therefore be (number of experiments
	 * * probability of observing a successful experiment).
	 */
	public static double pointProb(int k, double lambda) {
		// Works in log space so that lambda^k and k! are never formed directly, where large k
		// would overflow.
		return Math.exp(-lambda + k * Math.log(lambda) - MoreMath.logFactorial(k));
	}

	/**
	 * Computes the probability of observing k successful events in N trials
	 * when each trial has probability of success p.
	 */
	public static double pointProb(int N, int k, double p) {
		return pointProb(k, N * p);
	}
}
