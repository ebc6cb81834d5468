/*
 * Reads motif files from one directory and, for each evaluator and each training ratio of 1.0,
 * .75, .5 and .25, builds every test model from resampled positives and prints one result per file
 * and model, then a summary row. The driver scores each model with the shared evaluator objects,
 * which carry per-file state: testModels must set the negatives, and for ROC the source name,
 * before calling bootStrap for that file. Negatives are random sequences that avoid the file's
 * positives, made again for each file.
 */
package edu.soldelix.bglab.model;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.util.AveStatBox;
import edu.soldelix.bglab.util.Histogram;
import edu.soldelix.bglab.util.MoreArrays;
import edu.soldelix.bglab.util.NiceFormatter;
import edu.soldelix.bglab.util.StatBox;
import edu.soldelix.bglab.util.Stopwatch;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Scanner;

public class AffinityEvaluatorDriver{

	private static final String AFFINITY_FILE_SUFFIX = ".tafy";
	/**
	 * A sentinel for the training size. crossValidate replaces it with a size derived from the
	 * fold, while bootStrap refuses it.
	 */
	private static final int AUTO_TRAINING_SIZE = -1;
	/**
	 * A uniform background over four letters, handed to every ProbCREModel built by buildCRE.
	 */
	private static final double[] BACKGROUND = {0.25, 0.25, 0.25, 0.25};
	private static final boolean BOOT_STRAP = true;
	private static final CREModel CONS_CRE = new ConsensusSequence("");
	public static final String DIR = "data/cre/bindingAffinityData/bindingSites/";
	/**
	 * The number of resampling rounds that each bootStrap or crossValidate call averages over.
	 */
	private static final int FOLD = 50;
	private static final CREModel KMM_CRE = new KMismatchModel("", 0);
	private static final KRModel KR_CRE = new KRModel();
	/**
	 * Sites from .tafy files with a score below this value are dropped before evaluation.
	 */
	private static final double MIN_AFFINITY = .5;
	/**
	 * An upper bound on the random negatives per file. makeRandoms lowers it when the motif length
	 * allows fewer distinct sequences.
	 */
	private static final int NUM_RAND = 10000;
	private static final CREModel PL_CONS_CRE = new PLConsensusModel("");
	private static final boolean PLOT_ROC = false;
	private static final boolean PRINT = true;
	private static final CREModel PWM_CRE = new PWM();
	private static final String SITE_FILE_SUFFIX = ".sites";
	private static final boolean TEST_ON_ALL = true;
	private static final boolean TRUE_X_VAL = true;

	/**
	 * getFileFilter chooses the input files of the directory, and evaluate scores a model that is
	 * already built against the positives.
	 */
	private static interface EvaluatorFunction{
		public StatBox evaluate(CREModel cre, MotifList positives);
		public FileFilter getFileFilter();
	}
	
	private static class AffinityFileFilter implements FileFilter{
		@Override
		public boolean accept(File path) {
			int idx;
			
			// A file matches only when the first occurrence of the suffix ends exactly at the end
			// of its name.
			return path.isFile() &&
				   (idx = path.getName().indexOf(AFFINITY_FILE_SUFFIX)) >= 0 && 
				   idx == path.getName().length() - AFFINITY_FILE_SUFFIX.length();
		}
	}
	
	private static class SiteFileFilter implements FileFilter{

		@Override
		public boolean accept(File path) {
			int idx;
			// Matches regular files that end in either .sites or .tafy.
			return path.isFile() && 
			       (((idx = path.getName().indexOf(SITE_FILE_SUFFIX)) >= 0 && idx == path.getName().length() - SITE_FILE_SUFFIX.length())
			    || (idx = path.getName().indexOf(AFFINITY_FILE_SUFFIX)) >= 0 && idx == path.getName().length() - AFFINITY_FILE_SUFFIX.length());
		}
	}
	
	private static abstract class BackgroundEvalFunc implements EvaluatorFunction{
		
		/**
		 * These negatives are stored in the evaluator itself and replaced for each file, so they
		 * must be set before evaluate runs.
		 */
		protected MotifList negatives;
		
		@Override
		public FileFilter getFileFilter() {
			return new SiteFileFilter();
		}
		
		public void setTestList(MotifList tl){
			negatives = tl;
		}
	}
	
	private static class FPFNEvalFunc extends BackgroundEvalFunc{

		@Override
		public StatBox evaluate(CREModel cre, MotifList positives) {
			return AffinityEvaluator.getFPFNStats(cre, positives, negatives, positives.size());
		}
	}
	
	private static class ROCEvalFunc extends BackgroundEvalFunc{

		/**
		 * Used only to name the ROC data files, in the form "file--ratio".
		 */
		private String source;
		
		@Override
		public StatBox evaluate(CREModel cre, MotifList positives) {
			return AffinityEvaluator.computeROC(cre, positives, negatives, PLOT_ROC, source);
		}
		
		public void setSource(String s){
			source = s;
		}
	}
	
	private static class TestModel{
		
		private final CREModel cre;
		private final String name;
		
		TestModel(String n, CREModel m){
			name = n;
			cre = m;
		}
		
		CREModel getModel(){
			return cre;
		}
		
		String getName(){
			return name;
		}
	}

	/**
	 * Each round shuffles marr in place and takes its first trainingSize motifs as the training
	 * set. It then evaluates on all positives, training ones included. With 20 positives and ratio
	 * .5, each of the 50 rounds trains on 10 motifs.
	 */
	private static AveStatBox bootStrap(CREModel templateCRE, MotifList positives, EvaluatorFunction eval, int fold, int trainingSize){
		if (trainingSize == AUTO_TRAINING_SIZE)
			throw new IllegalArgumentException("Cannot use auto training size with bootstrap.");
		Motif[] marr = positives.toArray();
		
		AveStatBox result = new AveStatBox();
		for (int i = 0; i < fold; i++){
			MoreArrays.shuffle(marr);
			MotifList trainingSet = getSubset(marr, 0, trainingSize);
			CREModel cre = buildCRE(templateCRE, trainingSet);
			result.add(eval.evaluate(cre, positives));
		}
		return result;
	}
	
	/**
	 * The template only supplies the model type: newInstanceOf builds a new model from the given
	 * source motifs.
	 */
	private static CREModel buildCRE(CREModel templateCRE, MotifList source){
		CREModel cre = templateCRE.newInstanceOf(source);
		if (cre instanceof ProbCREModel)
			((ProbCREModel)cre).setScoringTable(BACKGROUND);
		return cre;
	}
	
	private static AveStatBox crossValidate(CREModel templateCRE, MotifList positives, EvaluatorFunction eval, int fold, int trainingSize){
		Motif[] marr = positives.toArray();
		MoreArrays.shuffle(marr);
		if (trainingSize == AUTO_TRAINING_SIZE)
			trainingSize = positives.size() / fold * (fold - 1);
		if (trainingSize == 0)
			trainingSize = positives.size();
		
		AveStatBox result = new AveStatBox();
		for (int i = 0; i < fold; i++){
			// Round i starts at i * trainingSize and wraps, and the test positives are the motifs
			// that follow. For 100 positives and a training size of 80, round 0 trains on 0..79
			// and tests on 80..99.
			MotifList trainingSet = getSubset(marr, i * trainingSize, trainingSize);
			CREModel cre = buildCRE(templateCRE, trainingSet);
			
			MotifList testPositives = getSubset(marr, (i+1) * trainingSize, positives.size() - trainingSize);
			result.add(eval.evaluate(cre, testPositives));
		}
		return result;
	}
	
	private static MotifList filterOnAffinity(MotifList ml, double minAff){
		MotifList result = new MotifList(ml.size());
		for (int i = 0; i < ml.size(); i++)
			if (ml.get(i).getScore() >= minAff)
				result.add(ml.get(i));
		return result;
	}
	
	/**
	 * Returns <code>length</code> motifs from marr starting at index <code>start</code>, wrapping
	 * around to the beginning of the array.
	 * 
	 * @param marr the source array.
	 * @param start the index of the first motif.
	 * @param length the number of motifs to return.
	 * @return a MotifList with the selected motifs.
	 */
	private static MotifList getSubset(Motif[] marr, int start, int length){
		// Indices wrap modulo marr.length, so a length larger than the array repeats motifs. Any
		// positive length needs a non-empty array, because % by zero throws.
		MotifList result = new MotifList(length);
		for (int i = 0; i < length; i++)
			result.add(marr[(start + i) % marr.length]);
		return result;
	}
	
	public static void main(String[] args) throws IOException{
		TestModel[] models = {new TestModel("KR", new KRModel()), 
				new TestModel("exemplars", new KRModel(0.0)),
				new TestModel("PWM", new PWM()), 
				new TestModel("PL_CONS", new PLConsensusModel("")), new TestModel("CONS", new ConsensusSequence("")),
				new TestModel("KMM", new KMismatchModel("", 0))};
		
		File dir = new File(GlobalParams.root() + DIR);
		EvaluatorFunction[] evals = {new FPFNEvalFunc(), new ROCEvalFunc()};
		Stopwatch timer = new Stopwatch();
		for (EvaluatorFunction eval: evals){
			String name = eval.getClass().getName();
			// A nested class name has the form Outer$Inner, so this prints just the part after
			// '$'.
			System.out.print(name.substring(name.indexOf('$') + 1) + "\t");
			for (TestModel model: models)
				System.out.print(model.getName() + '\t');
			System.out.println();
			// Steps of .25 are exact in binary, so the loop runs exactly four passes.
			for (double ratio = 1.0; ratio >= .25; ratio -= .25)
				testModels(models, dir.listFiles(eval.getFileFilter()), eval, ratio, PRINT);
			System.out.println();
		}
		System.out.println("Running time: " + timer.getElapsedTime());
	}
	
	/**
	 * Creates <code>numRands</code> distinct random motifs that have the same length as the first positive
	 * and are not members of the positives MotifList.
	 * 
	 * @param positives the motifs to avoid.
	 * @param numRands the number of random motifs to create.
	 * @return a MotifList with the random motifs.
	 */
	private static MotifList makeRandoms(MotifList positives, int numRands){
		// The loop runs until numRands distinct non-positive motifs exist, or as many as this
		// length allows. positives must be non-empty.
		HashSet<Motif> set = AffinityEvaluator.motifListToHashSet(positives);
		HashSet<Motif> result = new HashSet<Motif>(numRands * 2);
		int len = positives.get(0).length();
		// For a length of 3 this is at most 4^3 = 64 sequences less the number of distinct
		// positives.
		numRands = (int) Math.min(numRands, Math.pow(4, len) - set.size());
		while (result.size() < numRands){
			Motif m = Motif.makeRandomMotif(len, len, false, Alphabet.PRIMARY); 
			if (!set.contains(m))
				result.add(m);
		}
		return AffinityEvaluator.setToMotifList(result);
	}
	
	private static Motif readMotif(Scanner reader){
		Motif m;
		// A line may begin with a number, which becomes the motif's score. Without one the motif
		// gets no score from here. A blank line has no token, and next() then throws.
		if (reader.hasNextDouble()){
			double d = reader.nextDouble();
			m = new Motif(reader.next().toLowerCase(), false, Alphabet.FULL);
			m.setScore(d, AffinityEvaluator.class.getSimpleName());
		} else {
			m = new Motif(reader.next().toLowerCase(), false, Alphabet.FULL);
		}
		return m;
    }
	
	private static MotifList readMotifList(File file) {
		Scanner fileReader = null;
		MotifList ml = new MotifList();
		
		try {
			fileReader = new Scanner(file);
			while (fileReader.hasNextLine()){
				// Each line gets its own Scanner, so every line is parsed on its own.
				ml.add(readMotif(new Scanner(fileReader.nextLine())));
			}
			fileReader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace(System.err);
			// A missing file ends the whole run with status -1.
			System.exit(-1);
		} 
		return ml;
	}
	
	private static MotifList readUniqMotifList(File file){
		// Passing the list through a HashSet removes duplicate motifs, and the order of the file
		// is lost.
		HashSet<Motif> set = AffinityEvaluator.motifListToHashSet(readMotifList(file));
		return AffinityEvaluator.setToMotifList(set);
	}
	
	private static void testModels(TestModel[] models, File[] files, EvaluatorFunction eval, double trainingSetRatio, boolean print){
		// Indexed by [model][file], so each model's row can be summarized across all files at the
		// end.
		StatBox[][] allResults = new StatBox[models.length][files.length];
		for (int i = 0; i < files.length; i++){
			MotifList positives = readUniqMotifList(files[i]);
			if (print)
				System.out.print(files[i].getName() + '\t');
			
			if (eval instanceof BackgroundEvalFunc){
				// Affinity files are filtered first, so the random negatives avoid only the
				// positives that remain.
				if (new AffinityFileFilter().accept(files[i]))
					positives = filterOnAffinity(positives, MIN_AFFINITY);
				MotifList negatives = makeRandoms(positives, NUM_RAND);
				((BackgroundEvalFunc)eval).setTestList(negatives);
			}
			if (eval instanceof ROCEvalFunc){
				String name = files[i].getName();
				// The extension is removed and the percentage is appended. With ratio .75,
				// "x.sites" becomes "x--75".
				name = name.substring(0, name.lastIndexOf('.'));
				((ROCEvalFunc)eval).setSource( name + "--" + (int)(100 * trainingSetRatio));
			}
			// Truncates toward zero: 30 positives at a ratio of .25 give a training size of 7.
			int trainingSize = (int)(positives.size() * trainingSetRatio);
			if (trainingSize < 0)
				trainingSize = AUTO_TRAINING_SIZE;
			for (int j = 0; j < models.length; j++){
				StatBox result = AffinityEvaluatorDriver.bootStrap(models[j].getModel(), positives, eval, FOLD, trainingSize);
				if (print)
					System.out.print(result + "\t");
				allResults[j][i] = result;
			}
			if (print)
				System.out.println();
		}
		System.out.print("Ave(" + NiceFormatter.format(trainingSetRatio) + ")\t");
		for (int i = 0; i < models.length; i++)
			System.out.print(Histogram.boundedAverage(allResults[i]) + "\t");
		System.out.println();
		System.out.println();
	}
}
