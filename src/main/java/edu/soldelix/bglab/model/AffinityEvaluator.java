package edu.soldelix.bglab.model;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.util.AveStatBox;
import edu.soldelix.bglab.util.FPFNStatBox;
import edu.soldelix.bglab.util.LinCorrStatBox;
import edu.soldelix.bglab.util.MoreMath;
import edu.soldelix.bglab.util.StatBox;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class evaluates the ability of a two class model to discriminate between
 * the two classes. Currently we evaluate a model by its ROC curve or by its sensitivity
 * and specificity. The former requires a set of positive and negative examples. The later
 * requires a set of positive examples, a second set of unknowns that are known to contain some
 * unknown number of positives, and an estimate of the number of positive members in 
 * this second set. The unknown set will be classified by the model and all that are classified as
 * positive that are not in the positive set will be considered false positives.
 * 
 */

public class AffinityEvaluator{
	
	/** A flag that enables or disables debugging information. */
	private static final boolean DEBUGGING = false;
	/** The root name for ROC data files. */
	private static String ROC_ROOT = "testResults/models/ROC/";
	
	/**
	 * Computes the Area Under the ROC Curve for the model and the given dataset.  If requested, this routine also
	 * writes data files for graphing the ROC curve.
	 * 
	 * @param cre the model to evaluate.
	 * @param truePositives the positive examples.
	 * @param trueNegatives the negative examples.
	 * @param plotCurve true if we want this method to plot the curve.
	 * @param source the source of the motif being evaluated.
	 * @return a StatBox with the area under the ROC curve.
	 */
	public static StatBox computeROC(CREModel cre, MotifList truePositives, MotifList trueNegatives, boolean plotCurve,
            String source){
	//fraction of positive/negative pairs in which the positive is ordered first
	  Motif[] posArr = ((MotifList)truePositives.clone()).toArray();
	  // Scoring below calls setScore on every element, so it runs on arrays taken from clones of
	  // the lists rather than on the caller's lists.
	  Motif[] negArr = ((MotifList)trueNegatives.clone()).toArray();
	  for (Motif element : posArr)
	    {
	      Motif.ScoreData scoreData = cre.scoreString(element.getSequence());
	      element.setScore(scoreData.score, scoreData.scorerInfo);
	    }
	  for (Motif element : negArr)
	    {
	      Motif.ScoreData scoreData = cre.scoreString(element.getSequence());
	      element.setScore(scoreData.score, scoreData.scorerInfo);
	    }
	  // The model's comparator is expected to order positives before negatives. That is why
	  // "compare < 0" below counts as a correctly ranked pair.
	  Comparator<? super Motif> comp = cre.getComparator();
	  // Sorting does not change the pair count. It is done because plotROC walks both arrays in
	  // comparator order.
	  Arrays.sort(posArr, comp);
	  Arrays.sort(negArr, comp);
	  
	  // Kept as a double because a tie adds half a pair.
	  double count = 0;
	  for (Motif element : posArr)
	  {
	    for(Motif element2 : negArr)
	    {
	      int val = comp.compare(element, element2);
	      if (val < 0)
	      {
	        count++;
	      }
	      else if (val == 0)
	      {
	        count += 0.5;
	      }
	    }
	  }
	  AveStatBox box = new AveStatBox();
	  // Fraction of pairs ranked correctly. With 2 positives and 3 negatives, 5 pairs ordered
	  // correctly plus 1 tie give 5.5 / 6 ≈ 0.917. If either list is empty this is 0.0 / 0, which
	  // is NaN.
	  box.add(count/(posArr.length * negArr.length));
	  if (plotCurve)
	    plotROC(cre, posArr, negArr, source);
	  return box;
	}
	
	/**
	 * Computes sensitivity and specificity data for a set of positives, predicted positives and total
	 * test set.
	 * 
	 * @param matches all motifs that the model tagged as positives.
	 * @param truePositives all known positives in the test set.
	 * @param testSetSize the total size of the test set: known positives and negatives and potential positives.
	 * @return a StatBox containing data about TP, FP, FN and true negatives.
	 */
	private static StatBox computeSensSpec(MotifList matches, MotifList truePositives, int testSetSize){
		// This is a set copy of the positives, so removing matched positives leaves the caller's
		// list intact. A positive hit twice counts once as TP and then as FP.
		HashSet<Motif> tpSet = motifListToHashSet(truePositives);
		int fn = 0;
		int fp = 0;
		int tn = 0;
		int tp = 0;
		for (int i = 0; i < matches.size(); i++)
			if (tpSet.remove(matches.get(i)))
				tp++;
			else
				fp++;
		// Any positive that is still in the set was never matched.
		fn = tpSet.size();
		// Everything not predicted positive, minus the missed positives. A test set of 100 with 10
		// matches and 3 FN gives 87 TN.
		tn = testSetSize - matches.size() - fn;
		FPFNStatBox result = new FPFNStatBox();
		result.setTP(tp);
		result.setTN(tn);
		result.setFP(fp);
		result.setFN(fn);
		return result;
	}
	
	/**
	 * Computes the sensitivity and specificity of the model on a specific dataset. We compute this using a test
	 * set of positives and a set of unknowns. Any in the set of unknowns that the model marks as positive is
	 * counted as a false positive. 
	 * 
	 * @param cre the model to evaluate.
	 * @param truePositives the positive examples.
	 * @param trueNegatives the unknown examples.
	 * @param numToEval the number of hits to evaluate.
	 * @return a StatBox containing data about TP, FP, FN and true negatives.
	 */
	public static StatBox getFPFNStats(CREModel cre, MotifList truePositives, MotifList trueNegatives, int numToEval){
		// Positives and unknowns are searched as one '$'-separated string. Both lists must be
		// non-empty, because motifListToString reads element 0.
		String s = motifListToString(truePositives);
		s += motifListToString(trueNegatives);
		MotifList matches = cre.getHits(s);
		// Only the first numToEval hits, in getHits order, count as predicted positives. The test
		// set size is positives plus unknowns.
		return computeSensSpec(subMotifList(matches, 0, numToEval), truePositives, truePositives.size() + trueNegatives.size());
	}
	
	/**
	 * Correlates the model score of each test motif with its recorded score. Recorded scores above
	 * 1 are converted to log base 2, so 8 becomes 3; scores of 1 or below are used unchanged.
	 */
	public static StatBox getLinCorStats(CREModel cre, MotifList testSet){
		LinCorrStatBox stats = new LinCorrStatBox();
		for (int i = 0; i < testSet.size(); i++){
		  double actScore = testSet.get(i).getScore();
		  if (actScore > 1){
		    actScore = Math.log(actScore) / MoreMath.LOG_2;
		  }
			stats.addPoint(cre.scoreString(testSet.get(i).getSequence()).score, actScore);
		}
		return stats;
	}
	
	/**
	 * Examines the sites in the positive class and determines where the sites fall according to the model's 
	 * internal scoring measure.  This method also appends the score of the fifth negative motif to a
	 * threshold file named after the CREModel.
	 * We order the motifs in the positive class.  Let p<sub>i</sub> be the value of the score for the i-th motif.
	 * We order the motifs in the negative class, with n<sub>j</sub> being the score of the j-th motif.  Let j<sub>tp</sub>
	 * be the smallest j-value such that n<sub>j</sub> is greater than p<sub>i</sub>.  In this case n<sub>k</sub> where
	 * k = j<sub>tp</sub> is the first motif that is incorrectly classified as a positive.  Let i<sub>tn</sub> be the
	 * smallest i-value such that p<sub>i</sub> is greater than n<sub>j</sub> where j is the highest index of a negative
	 * with a score greater than p<sub>i</sub>.  Thus, p<sub>l</sub> is the lowest positive motif that is labeled
	 * correctly, but the motif below it is tagged as a false negative, or negative motif with lower score.
	 * We then return
	 * <table>
	 * <tr><td></td><td>1</td><td>j<sub>tp</sub></td>
	 * <tr><td></td><td>1</td><td>|neg|</td></tr>
	 *  <tr><td>(</td><td>+</td><td></td><td>+</td><td>)</td></tr>
	 * <tr><td></td><td>|pos|</td><td>i<sub>tn</sub></td></tr></table>.
	 * 
	 * @param cre the CREModel being evaluated.
	 * @param truePositives a MotifList containing true positive examples of the CRE.
	 * @param trueNegatives a MotifList containing true negative examples of the CRE.
	 * @return the fraction of sites that were classified incorrectly.
	 */
	public static double getOverlap(CREModel cre, MotifList truePositives, MotifList trueNegatives){
		Motif[] posArr = ((MotifList)truePositives.clone()).toArray();
		Motif[] negArr = ((MotifList)trueNegatives.clone()).toArray();
		for (Motif element : posArr)
		{
			Motif.ScoreData scoreData = cre.scoreString(element.getSequence());
			element.setScore(scoreData.score, scoreData.scorerInfo);
		}
		for (Motif element : negArr)
		{
			Motif.ScoreData scoreData = cre.scoreString(element.getSequence());
			element.setScore(scoreData.score, scoreData.scorerInfo);
		}
		
		Comparator<Motif> comp = cre.getComparator();
		Arrays.sort(posArr, comp);
		Arrays.sort(negArr, comp);
		
		int n_tp = 0;
		// Counts negatives ordered at or before the last, weakest positive. This needs at least
		// one positive.
		while (n_tp < negArr.length && comp.compare(negArr[n_tp], posArr[posArr.length - 1]) <= 0)
			n_tp++;
		int i_tn = posArr.length - 1;
		// Walks back from the last positive to find the last one not ordered after the best
		// negative.
		while (i_tn >= 0 && comp.compare(posArr[i_tn], negArr[0]) > 0)
			i_tn--;
		// Turns that index into the number of positives ordered after the best negative. With 5
		// positives, if indices 3 and 4 fall after negArr[0], the loop stops at 2 and this gives 5
		// - 1 - 2 = 2.
		i_tn = posArr.length - 1 - i_tn;
		try{
			// Appends rather than overwrites, so repeated runs accumulate one value per call.
			Writer out = new FileWriter(
					new File("data/cre/bindingAffinityData/bindingSites/" + cre.getName() + ".5th.thd")
					, true);
			// Needs at least five negatives. Indexing fails otherwise, and that failure is not an
			// IOException, so the catch below does not cover it.
			out.write(negArr[4].getScore() + "\n");
			out.close();
		} catch (IOException e){
			System.err.println("unable to write file");
			e.printStackTrace(System.err);
		}
		// With n_tp = 3, i_tn = 2, 10 positives and 20 negatives this gives 5 / 30 ≈ 0.167.
		return 1.0 * (n_tp + i_tn) / (posArr.length + negArr.length);
	}
	
	/**
	 * Calling this also appends to the threshold file written by getOverlap.
	 */
	public static StatBox getOverlapStats(CREModel cre, MotifList truePositives, MotifList trueNegatives){
		double val = getOverlap(cre, truePositives, trueNegatives);
		AveStatBox box = new AveStatBox();
		box.add(val);
		return box;
	}
	
	public static StatBox getRankLinCorStats(CREModel cre, MotifList testSet){
		Motif[] predicted = new Motif[testSet.size()];
		Motif[] actual = new Motif[testSet.size()];

		for (int i = 0; i < testSet.size(); i++){
			// The clone receives the model score, so actual[i] keeps its recorded score.
			Motif m = (Motif)testSet.get(i).clone();
			Motif.ScoreData scoreData = cre.scoreString(m.getSequence());
			m.setScore(scoreData.score, scoreData.scorerInfo);
			predicted[i] = m;
			actual[i] = testSet.get(i);
		}
		// Both arrays use the natural ordering of Motif, so position i + 1 in predicted is the
		// predicted rank.
		Arrays.sort(predicted);
		Arrays.sort(actual);
		
		LinCorrStatBox stats = new LinCorrStatBox();
		for (int i = 0; i < predicted.length; i++){
			// The match is by sequence, so motifs with equal sequences all receive the rank of the
			// first one.
			int actualRank = sequenceSearch(actual, predicted[i]);
			stats.addPoint(i+1, actualRank);
		}
		return stats;
	}
			
	/**
	 * Creates a HashSet containing the same motifs as the ML.  The HashSet has large size to
	 * minimize the change for collisions.
	 *  
	 * @param ml the MotifList to be coppied.
	 * @return a HashSet with all the members of ml.
	 */
	public static HashSet<Motif> motifListToHashSet(MotifList ml){
		// Motifs that are equal under Motif.equals collapse to one entry.
		HashSet<Motif> result = new HashSet<Motif>(ml.size() * 2);
		for (int i = 0; i < ml.size(); i++)
			result.add(ml.get(i));
		return result;
	}
	
	/**
	 * Makes a string from the sequences of a motif list.  Each motif is separated by its
	 * successor by a '$' character.
	 * 
	 * @param ml the list to be converted.
	 * @return a string containing all motifs separated by dollar signs.
	 */
	private static String motifListToString(MotifList ml){
		// The capacity assumes every motif has the length of the first, but it only sizes the
		// builder. An empty list fails here. A '$' follows every sequence, including the last.
		StringBuilder sb = new StringBuilder(ml.size() * (ml.get(0).length() + 1));
		for (int i = 0; i < ml.size(); i++)
			sb.append(ml.get(i).getSequence()).append('$');
		return sb.toString();
	}
	

	/**
	 * Plots the ROC curve by calculating TP and FP rate at all score/threshold values.
	 * 
	 * @param cre the model whose comparator orders the motifs.
	 * @param posArr the scored and sorted positive examples.
	 * @param negArr the scored and sorted negative examples.
	 * @param source the source of the motifs, used in the data file names.
	 */
	public static void plotROC(CREModel cre, Motif[] posArr, Motif[] negArr,
			String source)
	  {
	    try
	    {

	      // ROC_ROOT contains a directory, so getParentFile is not null. All three files written
	      // below share that directory.
	      File dataFile = new File(ROC_ROOT + source + "_" + cre.getName() + ".data");
	      if (!dataFile.getParentFile().exists())
	        dataFile.getParentFile().mkdirs();
	      PrintStream rocOut = new PrintStream(new FileOutputStream(dataFile));
	      PrintStream precisionOut = new PrintStream(new FileOutputStream(new File(ROC_ROOT + "prec-"+source+"_"+cre.getName()+".data")));
	      rocOut.println("# This is a data file for the ROC plots. The first column is 1-FPR the second is TPR.");
	      precisionOut.println("# This is a data file for the ROC plots. The first column is Precision the second is TPR.");
	      
	      // Opened in append mode. Each call adds two lines, one per data file name.
	      BufferedWriter names = new BufferedWriter(new FileWriter(new File(ROC_ROOT + "names.txt"), true));
	      names.write(source + '\n');
	      names.write("prec-"+source+"\n");
	      names.close();
	      
	      double TPR = 0;
	      double FPR = 0;
	      double precision = 0;
	      
	      int posIdx = 0; 
	      int negIdx = 0;
	      Comparator<Motif> comp = cre.getComparator(); 
	      // Stops when either array runs out, so no point is written after the last positive or
	      // the last negative.
	      while(posIdx < posArr.length && negIdx < negArr.length)
	      {
	        // Advances past whichever side is ordered first. Following motifs with an equal score
	        // are skipped too, so each distinct threshold yields one point. The skip compares
	        // getScore directly, not through the comparator.
	        if (comp.compare(posArr[posIdx], negArr[negIdx]) < 0)
		      {
		        posIdx++;
		        
		        while (posIdx < posArr.length
		            && posArr[posIdx].getScore() == posArr[posIdx - 1].getScore())
		        {
		          posIdx++;
		        }
		      }
		      else if (comp.compare(posArr[posIdx], negArr[negIdx]) > 0)
		      {
		        negIdx++; 

		        while (negIdx < negArr.length
		            && negArr[negIdx].getScore() == negArr[negIdx - 1].getScore())
		        {
		          negIdx++;
		        }
		      }
		      else
		        // advance both
		      {
		        posIdx++;
		        negIdx++; 

		        while (posIdx < posArr.length
		            && posArr[posIdx].getScore() == posArr[posIdx - 1].getScore())
		        {
		          posIdx++;
		        }

		        while (negIdx < negArr.length
		            && negArr[negIdx].getScore() == negArr[negIdx - 1].getScore())
		        {
		          negIdx++;
		        }
		      }

	        // With posIdx 3 of 10 and negIdx 2 of 20, this writes TPR 0.3, 1 - FPR 0.9 and
	        // precision 3 / 5 = 0.6. At least one index has advanced, so the precision denominator
	        // is positive.
	        TPR = (double) posIdx / (posArr.length);
	        FPR = (double) (negIdx) / (negArr.length);
	        FPR = 1.0 - FPR;
	        precision = (double) posIdx / (posIdx + negIdx);
	        rocOut.println(FPR + "\t" + TPR);
	        precisionOut.println(precision + "\t" + TPR);
	      }
	      rocOut.flush();
	      rocOut.close();
	      precisionOut.flush();
	      precisionOut.close();
	    } catch (IOException e){
			System.err.println("unable to write ROC data file.");
			e.printStackTrace(System.err);
		}
	}
	
	/**
	 * Searchs for a motif with the same sequence as m in the array arr.
	 * 
	 * @param arr the array.
	 * @param m the item we are looking for.
	 * @return the one-based index of the first motif in the array with the same sequence as m.
	 * @throws IllegalArgumentException if no such motif is in the array.
	 */
	private static int sequenceSearch(Motif[] arr, Motif m){
		for (int i = 0; i < arr.length; i++){
			if(arr[i].getSequence().equals(m.getSequence()))
				return i + 1;
		}
		
		throw new IllegalArgumentException(m + " was not found in the array.");
	}

	/**
	 * Converts a set to a MotifList.
	 * 
	 * @param set the set to convert.
	 * @return a motif list contains exactly the members of the set.
	 */
	public static MotifList setToMotifList(Set<Motif> set){
		// Element order follows the set's iteration order.
		MotifList result = new MotifList(set.size());
		Iterator<Motif> iter = set.iterator();
		while (iter.hasNext()){
			result.add(iter.next());
		}
		return result;
	}
	
	/**
	 * Gets the elements from start to stop of the given motiflist. 
	 * @param ml the source list.
	 * @param start the index of the first element fetched.
	 * @param stop one after the last element fetched
	 * @return a new MotifList with the fetched elements.
	 */
	private static MotifList subMotifList(MotifList ml, int start, int stop){
		// A stop past the end of ml is clamped, so the result can hold fewer than stop - start
		// motifs.
		MotifList result = new MotifList(stop - start);
		for (int i = start; i < stop && i < ml.size(); i++)
			result.add(ml.get(i));
		return result;
	}
}
