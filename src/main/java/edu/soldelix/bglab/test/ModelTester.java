/*
 * Trains a PWM and two KR models on the same five 4-letter sequences with a uniform background,
 * and sets the third model's beta to 0. It prints each model's score for two test strings. It then
 * sums 2 raised to each model's probabilityOf value over the enumerated 4-letter motifs and prints
 * one total per model.
 */
package edu.soldelix.bglab.test;

import edu.soldelix.bglab.model.KRModel;
import edu.soldelix.bglab.model.PWM;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifUtils;
import edu.soldelix.bglab.util.Print;

public class ModelTester {

	public static void main(String[] args) {
		testKRModel(args);
	}
	
	private static void testKRModel(String[] args) {
		String[] seqs = {"agct","aatt","aatt","agct","agct"};
		
		// Equal weight 0.25 for each of the four bases.
		double[] bg = {.25,.25,.25,.25};
		
		PWM pwm = new PWM(seqs, false);
		pwm.setScoringTable(bg);
		
		KRModel kr = new KRModel(seqs, false);
		kr.setScoringTable(bg);
		
		KRModel mix = new KRModel(seqs, false);
		mix.setScoringTable(bg);
		mix.setBeta(0);
		
		Print.printArray(seqs);
		
		Print.print("KR:\n"+kr);
		Print.print("MIX:\n"+mix);
		
		String[] tests = {"aatt","agtt",};
		
		for (String element : tests) {
			Print.println(element);
			Print.println("PWM prob: "+pwm.scoreString(element));
			Print.println("KR prob: "+kr.scoreString(element));
			Print.println("mix prob: "+mix.scoreString(element));
		}
		
		Motif[] all = MotifUtils.enumerateMotifs(4, false);
		
		double sum = 0;
		// Raising 2 to each value treats probabilityOf as a base-2 log, so each printed total is
		// the summed probability over the enumerated motifs.
		for (Motif element : all) sum += Math.pow(2, pwm.probabilityOf(element.getSequence()));
		Print.println("pwm total: "+sum);
		sum = 0;
		for (Motif element : all) sum += Math.pow(2, kr.probabilityOf(element.getSequence()));
		Print.println("kr total: "+sum);
		sum = 0;
		for (Motif element : all) sum += Math.pow(2, mix.probabilityOf(element.getSequence()));
		Print.println("mix total: "+sum);
	}

}
