/*
 * Counts values into fixed-width integer bins starting at minVal, either built once from Binnable
 * items or filled one value at a time. The item constructors read every value, sort them, take the
 * range and exact mean and SD, then overwrite the array with bin indices before counting. getMean
 * and getSD estimate the same figures from bin start values, so toString shows both. Static
 * helpers give the mean, the sample SD and a mean ± standard error string for arrays.
 */
package edu.soldelix.bglab.util;

import java.util.Arrays;

public class Histogram {
	public int[] bins;
	private final int binWidth;
	private final int minVal;
	private final int maxVal;
	private double trueMean;
	private double trueSD;
	
	public static String boundedAverage(Binnable[] values) {
		double mean = computeMean(values);
		double sd = computeSD(values);
		double stdErr = sd/Math.sqrt(values.length);
		return NiceFormatter.format(mean) + "\u00B1" + NiceFormatter.format(stdErr);	
	}
	
	public static double computeMean(Binnable[] values){
		double mean = 0;
		for (final Binnable element : values)
			mean += element.getValue();
		mean /= values.length;
		return mean;
	}
	
	public static double computeMean(double[] values){
		double mean = 0;
		for (final double element : values)
			mean += element;
		mean /= values.length;
		return mean;
	}
	
	public static double computeSD(Binnable[] values){
		final double mean = computeMean(values);
		double SD = 0;
		for (final Binnable element : values) {
			final double diff = element.getValue() - mean;
			SD += (diff*diff);
		}
		SD /= (values.length - 1);
		return Math.sqrt(SD);
	}
	
	public static double computeSD(double[] values){
		final double mean = computeMean(values);
		double SD = 0;
		for (final double element : values) {
			final double diff = element - mean;
			SD += (diff*diff);
		}
		SD /= (values.length - 1);
		return Math.sqrt(SD);
	}
	
	public Histogram(final Binnable[] items, final int binSize){
		binWidth = binSize;
		final double[] values = new double[items.length];
		for (int i = 0; i < items.length; i++)
			values[i] = items[i].getValue();
		Arrays.sort(values);
		// Floor and ceiling widen the range to whole numbers: values 2.5 to 7.2 give minVal 2 and
		// maxVal 8.
		minVal = (int)Math.floor(values[0]);
		maxVal = (int)Math.ceil(values[values.length - 1]);
		trueMean = computeMean(values);
		trueSD = computeSD(values);
		// binItems overwrites values with bin indices, so the mean and SD must be taken before it.
		binItems(values);
		countBins(values);
	}
	
	public Histogram(final Binnable[] items, final int binSize, final int minVal){
		binWidth = binSize;
		final double[] values = new double[items.length];
		for (int i = 0; i < items.length; i++)
			values[i] = items[i].getValue();
		Arrays.sort(values);
		this.minVal = minVal;
		maxVal = (int)Math.ceil(values[values.length - 1]);
		trueMean = computeMean(values);
		trueSD = computeSD(values);
		binItems(values);
		countBins(values);
	}
	
	public Histogram(final int minVal, final int maxVal, final int binSize){
		this.minVal = minVal;
		this.maxVal = maxVal;
		binWidth = binSize;
		// One extra bin holds the top end: minVal 0, maxVal 10 and width 5 give 3 bins, starting
		// at 0, 5 and 10.
		bins = new int[1 + ((maxVal - minVal)/binSize)];
	}
	
	public void add(final double value){
		if (value > maxVal)
			throw new IllegalArgumentException(value + " is greater than the maxVal of " + maxVal);
		bins[getBin(value)]++;
	}
	
	private void binItems(final double[] values){
		for (int i = 0; i < values.length; i++){
			values[i] = getBin(values[i]);//binning in place
		}
		Arrays.sort(values);
	}
	
	public void clear(){
	for (int i = 0; i < bins.length; i++) {
			bins[i] = 0;
		}
	}
	
	private void countBins(final double[] values){
		int bin;
		bins = new int[1 + ((maxVal - minVal)/binWidth)];
		for (int i = 0; i < bins.length; i++)
			bins[i] = 0; //start all bins at zero
		for (final double element : values) {
			// Values are already bin indices, so flooring just turns them into ints; negative
			// bins, from values below a given minVal, are skipped rather than counted.
			bin = (int)Math.floor(element);
			if (bin >= bins.length)
				throw new ArrayIndexOutOfBoundsException(bin + " is greater than bins' length " + bins.length +
						".\nThe value is " + getValue(bin) + " while maxVal is " + maxVal);
			if (bin >= 0)
				bins[bin]++;
		}
	}
	
	public int getBin(final double value) {
		// With width 5 and minVal 2, value 13.9 gives floor(11.9/5) = 2, the bin starting at 12.
		return (int)Math.floor((value - minVal) / binWidth);
	}

	public int getCount(){
		int cnt = 0;
		for (final int element : bins)
			cnt += element;
		return cnt;
	}
	
	public int getCount(final double value){
		final int bin = getBin(value);
		if (bin < 0 || bin >= bins.length)
			return 0;
		return bins[bin];
	}
	
	public int[] getHistogram(){
		return bins;
	}

	public double getMean(){
		double mean = 0;
		for (int i = 0; i < bins.length; i++){
			// Each item is counted at its bin's lower edge, so this mean runs below the true mean
			// by up to one bin width.
			mean += getValue(i)*bins[i];
		}
		mean /= getCount();
		return mean;
	}
	
	public double getSD(){
		final double mean = getMean();
		double SD = 0;
		for (int i = 0; i < bins.length; i++){
			final double diff = getValue(i) - mean;
			SD += (bins[i] * diff*diff);
		}
		SD /= (getCount() - 1);
		return Math.sqrt(SD);
	}
	
	public int getValue(final int bin){
		return (bin*binWidth) + minVal;
	}
	
	@Override
	public String toString(){
		String s = "minVal = " + minVal + " maxVal = " + maxVal + "\n";
		// Walks bin start values and looks each one up through getCount, which returns 0 for
		// anything outside the bins.
		for (int i = minVal; i <= maxVal; i += binWidth)
			s += i + "\t" + getCount(i) + "\n";
		s += "mean:\t" + getMean() + 	"\nstDev:\t"	+ getSD();
		s += "\ntrueMean:\t" + trueMean + "\ntrueStDev:\t"	+ trueSD + "\n";
		return s;
	}
}
