/*
 * Collects (x, y) points and reports their Pearson correlation, or its square when built with
 * useRsquared, caching the result until a point is added or another box is merged.
 */
package edu.soldelix.bglab.util;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class LinCorrStatBox implements StatBox {
	/**
	 * A correlation lies in [-1, 1], so -10 marks the cached value as needing recomputation.
	 */
	private static double UNSET = -10;

	private double linCorr;
	private final List<Point> corrPts;
	private boolean useRsq;

	public LinCorrStatBox(){
		linCorr = UNSET;
		corrPts = new ArrayList<>();
		useRsq = false;
	}

	public LinCorrStatBox(final boolean useRsquared) {
		this();
		useRsq = useRsquared;
	}

	@Override
	public void add(final StatBox item) {
		final LinCorrStatBox b = (LinCorrStatBox)item;
		corrPts.addAll(b.corrPts);
		linCorr = UNSET;
	}

	public void addPoint(final double x, final double y){
		// The point is dropped when x + y is infinite, as when one coordinate is infinite.
		if (!Double.isInfinite(x + y)){
			corrPts.add(new Point(x, y));
			linCorr = UNSET;
		}
	}

	private double computeCorrelation(){
		double sumXY = 0;
		double sumYsq = 0;
		double sumXsq = 0;
		double sumY = 0;
		double sumX = 0;
		int N = corrPts.size();
		for (int i = 0; i < N; i++){
			double x = corrPts.get(i).x, y = corrPts.get(i).y;
			sumX += x;
			sumY += y;
			sumXsq += x*x;
			sumYsq += y*y;
			sumXY += x*y;
		}
		double num = sumXY - (sumX*sumY)/N;
		// Squaring the covariance term loses its sign, so the square root gives a magnitude from 0
		// to 1: points (1,2), (2,4), (3,6) give num 16, denom 2*8 and rSq 1.
		num *= num;
		double denom = (sumXsq - (sumX*sumX)/N) * (sumYsq - (sumY*sumY)/N);
		double rSq = num/denom;
		return useRsq ? rSq : Math.sqrt(rSq);
	}

	public double getCorrelation(){
		if (linCorr == UNSET)
			linCorr = computeCorrelation();
		return linCorr;
	}

	@Override
	public double getValue() {
		return getCorrelation();
	}

	public void printPoints(final PrintStream out) {
		out.println(corrPts.size());
		for (int i = 0; i < corrPts.size(); i++)
			out.println(corrPts.get(i));
	}

	@Override
	public String toString(){
		return "linear correlation: " + getCorrelation();
	}

	private class Point {
		final double x;
		final double y;
		Point (final double x,final double y){
			this.x = x;
			this.y = y;
		}
		@Override
		public String toString(){
			return "(" + x + "," + y + ")";
		}
	}

}
