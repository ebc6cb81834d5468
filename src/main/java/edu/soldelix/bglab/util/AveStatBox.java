/*
 * Keeps a running count, sum and sum of squares so the mean and its standard error come out
 * without storing the values.
 */
package edu.soldelix.bglab.util;

public class AveStatBox implements StatBox {
	private int count;
	private double sum;
	private double sumOfSqs;
	
	public AveStatBox(){
		count = 0;
		sum = 0;
		sumOfSqs = 0;
	}
	
	//This is for combining AveStatBoxes into mega AveStatBoxes
	//Not for input for histograms, however.
	public void add(AveStatBox box){
		count += box.count;
		sum += box.sum;
		sumOfSqs += box.sumOfSqs;
	}
	
	public void add(double val){
		count++;
		sum += val;
		sumOfSqs += val*val;
	}

	@Override
	public void add(StatBox box) {
		add( box.getValue() );
	}
	
	@Override
	public double getValue(){
		return sum / count;
	}
	
	@Override
	public String toString(){
		double mean = sum/count;
		// Sample variance from totals: values 1, 2, 3 give sum 6, sumOfSqs 14, so sd is
		// sqrt((14-12)/2) = 1.
		double sd = Math.sqrt( (sumOfSqs - sum*sum/count)/(count-1));
		double stdErr = sd/Math.sqrt(count);
		return NiceFormatter.format(mean) + "+-" + NiceFormatter.format(stdErr);
	}
}
