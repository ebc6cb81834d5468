package edu.soldelix.bglab.util;

/**
 * Confusion-matrix counts; boxes merge by adding all four.
 */
public class FPFNStatBox implements StatBox {
	private int FP;
	private int FN;
	private int TP;
	private int TN;
	public FPFNStatBox(){
		TN = 0;
		TP = FN = FP = 0;
	}

	@Override
	public void add(StatBox item) {
		// Only another FPFNStatBox can be merged; anything else fails the cast.
		FPFNStatBox b = (FPFNStatBox) item;
		FP += b.FP;
		FN += b.FN;
		TP += b.TP;
		TN += b.TN;
	}

	public double getFN() {
		return FN;
	}

	public double getFP() {
		return FP;
	}

	/**
	 * This and the other ratios are 0.0/0, so NaN, when both counts are zero.
	 */
	public double getNegativePredictiveValue(){
		return (double)TN/(TN+FN);
	}

	public double getPhiCoefCorr(){
		/*this is equivalent to
		 * (TP * TN - FP * FN) / Sqrt((TP + FP) * (TP + FN) * (TN + FP) * (TN + FN))
		 * but we use various log rules to compute this safely and correctly,
		 * since we can have miniscule numbers and enormous numbers coming into
		 * play
		 */
		int sign = 1;
		// Products are taken in double; 50000*50000 = 2.5e9 would overflow int.
		double lnum = (double) TP*TN - (double)FN*FP;
		if (lnum == 0)
			return 0;
		// The log needs a positive argument, so the sign is carried separately and restored at the
		// end.
		if (lnum < 0){
			sign = -1;
			lnum *= sign;
		}

		//log of numerator with sign being carried separately
		lnum = Math.log(lnum);
		//log of the denominator product is sum of these logs
		double ldenom = Math.log(TP+FP)+ Math.log(TP+FN)+ 
				Math.log(TN+FN)+ Math.log(TN+FP);
		//halving gives the log of its sqrt
		ldenom /= 2;
		// NaN is only reported; the value is still returned.
		if (Double.isNaN(lnum) || Double.isNaN(ldenom)){
			Print.println("error in corr.");
			System.out.println((double) TP*TN - (double)FN*FP);
			System.out.println((Math.log(TP+FP)+ Math.log(TP+FN)+ 
					Math.log(TN+FN)+ Math.log(TN+FP))/2);
		}
		return sign*Math.exp(lnum - ldenom);
	}

	public double getPositivePredictiveValue(){
		return (double)TP/(TP+FP);
	}

	public double getSensitivity(){
		return (double)TP / (TP + FN);
	}

	public double getSpecificity(){
		return (double)TN / (TN + FP);
	}

	public double getTN() {
		return TN;
	}


	public double getTP() {
		return TP;
	}

	@Override
	public double getValue() {
		// Specificity is the single value this box reports as a StatBox.
		return getSpecificity();
	}

	public void setFN(int i) {
		FN = i;
	}
	public void setFP(int i) {
		FP = i;
	}
	public void setTN(int i) {
		TN = i;
	}
	public void setTP(int i) {
		TP = i;
	}

	@Override
	public String toString() {
		String ans;
		ans = "\tTP = " + TP + "\n";
		ans += "\tTN = " + TN + "\n";
		ans += "\tFP = " + FP + "\n";
		ans += "\tFN = " + FN + "\n";
		ans += "\tTPrate = " + getSensitivity()  + "\n";
		ans += "\tTNrate = " + getSpecificity()  + "\n";
		ans += "\tFPrate = " + (1 - getSpecificity()) + "\n";
		ans += "\tFNrate = " + (1 - getSensitivity()) + "\n";
		ans += "\tSensitivity = " + getSensitivity() + "\n";
		ans += "\tSpecificity = " + getSpecificity() + "\n";
		ans += "\tCC = " + getPhiCoefCorr();
		return ans;
	}

}
