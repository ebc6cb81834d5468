package edu.soldelix.bglab.util;

/**
 * Binomial probabilities; Pascal's triangle up to n = 1000 is built once when the class loads.
 */
public class Binomial {
	/**
	 * Rows 0..1000, row n holding n+1 entries; the size must stay MAX_N + 1.
	 */
	private static double[][] choose = new double[1001][];
	private static final int MAX_N;
	static {
		MAX_N = 1000;
		fillTriangle(choose);
	}

	/**
	 * The Binomial Coefficient (n k). Pronounced "n choose k." This 
	 * number is the number n multiplied by the number n-1 ... (n-k+1),
	 * divided by k!
	 * @param n the "pick from" number in the choice "n choose k"
	 * @param k the "choose" number in "n choose k"
	 * @return the Binomial Coefficient n choose k, approximated with
	 * Stirling's formula for n above 1000
	 */
	public static double choose(final int n, final int k){
		// Above MAX_N the coefficient comes from log-factorials rather than the table.
		if (n > MAX_N)
			return Math.exp( Binomial.stirlingChoose(n, k));
		else if (n > MAX_N || k < 0 || k > n)
			throw new IllegalArgumentException(n + " and/or " + k + " are not legal "
					+ "arguments for choose. Max size: " + MAX_N );
		return choose[n][k];
	}

	/**
	 * Find the probability of a binomial distribution with N tries and
	 * a probability p of hitting at least once
	 * P(k >= 1) = 1-P(0)
	 * P(0) = {N \choose 0} p^0 (1 - p)^(N-0)
	 * P(0) = 1 * 1 * (1-p)^(N)
	 * P(k >= 1) = 1-(1-p)^(N)
	 * @param N the number of tries
	 * @param p the probability of a hit
	 * @return the probability of at least one hit in N tries
	 */
	public static double probAtLeastOnce(int N, double p){
		return 1.0 - Math.pow(1-p,N);
	}
	
	/**
	 * Sums P(k) through P(N), the probability of at least k hits.
	 */
	public static double cumProb(final int N, int k, final double p){
		double cumProb = 0;
		while (k <= N)
			cumProb += prob(N, k++, p);
		return cumProb;
	}

	/**
	 * Each row is built from the one above, C(n,k) = C(n-1,k) + C(n-1,k-1), e.g. C(4,2) = 3 + 3 =
	 * 6, so rows must be filled in order. Overflow throws, which fails class loading.
	 */
	private static void fillTriangle(final double[][] triangle) {
		for (int i = 0; i < choose.length; i++)
			choose[i] = new double[i+1];
		for (int n = 0; n < triangle.length; n++){
			triangle[n][0] = 1;
			triangle[n][n] = 1;
			for (int k = 1; k < n; k++){
				final double current = triangle[n-1][k] + triangle[n-1][k-1];
				if (current < 0 || current == Double.POSITIVE_INFINITY){
					throw new ArithmeticException(
							"Overflow error at " + n +
							" choose " + k + " current values: " +
							current + " " + Long.MAX_VALUE);
				}
				triangle[n][k] = current;
			}
		}
	} 

	public static double prob(final int N, final int k, final double p){
		if (N < 0 || k > N || p < 0 || p > 1)
			throw new IllegalArgumentException("One of your arguments is illegal: " +
					"N: " + N + " k: " + k + " p: " + p);
		// A certain outcome has no logs to work in: p 0 gives k 0, and p 1 gives k N.
		if (p == 0 || p == 1)
			return k == (p == 0 ? 0 : N) ? 1 : 0;
		// Works in logs so a huge coefficient times tiny powers does not overflow or underflow
		// before the final exp.
		double prob = Math.log(choose(N, k));
		prob += (k * Math.log(p)) + (N-k) * Math.log(1-p);
		prob = Math.exp(prob);
		return prob;
	}

	/**
	 * Returns the log of n choose k; callers exponentiate.
	 */
	public static double stirlingChoose(final int n, final int k){
		return MoreMath.logFactorial(n) - (MoreMath.logFactorial(k) + MoreMath.logFactorial(n-k)); 
	}

	public static double stirlingCumProb(final int N, int k, final double p){
		double cumProb = 0;
		// Above N/2 sums the upper tail directly; otherwise takes 1 minus terms 0..k-1, whichever
		// needs fewer terms. The result is a log.
		if (k > N/2){
			while (k <= N){
				final double prob = Math.exp(stirlingProb(N, k++, p));
				cumProb += prob;
			}
		} else {
			cumProb = 1.0;
			for (int i = 0; i < k; i++){
				final double prob = Math.exp(stirlingProb(N, i, p));
				cumProb -= prob;
			}
			Print.print(cumProb + "\t");
		}
		return Math.log(cumProb);
	}

	/**
	 * Log of the Poisson probability with mean N*p: k ln(lambda) - lambda - ln k!.
	 */
	public static double stirlingProb(final int N, final int k, final double p){
		final double lambda = N * p;
		return (k * Math.log(lambda)) - lambda - MoreMath.logFactorial(k);
	}
}
