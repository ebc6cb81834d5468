package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.io.FileWriters;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifComparator;
import edu.soldelix.bglab.motif.MotifUtils;
import edu.soldelix.bglab.motif.OverlapComparator;
import edu.soldelix.bglab.motif.ScoreComparator;
import edu.soldelix.bglab.score.GroupScorer;
import edu.soldelix.bglab.score.PhiComparator;
import edu.soldelix.bglab.score.Scorer;
import edu.soldelix.bglab.score.ScorerFactory;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.search.SearchUtils;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.Stopwatch;
import edu.soldelix.bglab.util.UberProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the SCOPE search on one group of genes: BEAM (exact motifs grown base by base), PRISM
 * (degenerate forms of BEAM's motifs), SPACER (bipartite motifs), each filtered, then merged and
 * filtered again. The thread's name names the group and its result files under out.root.
 */
public class BeamDriver extends Thread {

	protected UberProperties properties;
	protected Scorer scorer;
	protected Scorer bpScorer;
	protected String testID;
	protected String subtestID;
	protected String fileRoot;

	private boolean verboseSave = true;
	private MotifFinder fastaMotifFinder;

	/**
	 * A driver whose caller sets properties, scorer and bpScorer itself.
	 * 
	 * @param threadID the thread's name
	 */
	public BeamDriver(String threadID) {
		super(threadID);
	}

	/**
	 * A driver on the group that seq.group.source names: a group or FASTA file (seq.group.id), or
	 * else the key of this thread's name in seq.group.master.
	 * 
	 * @param threadID   the thread's name
	 * @param properties
	 * @throws UnknownGeneException when a gene of the group is not known
	 */
	public BeamDriver(String threadID, UberProperties properties) throws UnknownGeneException {
		super(threadID);
		this.properties = properties;
		String source = properties.getProperty("seq.group.source");
		String geneRoot = GlobalParams.geneFileRoot();
		String geneIDFile = geneRoot + properties.getProperty("seq.genes.names.master");
		if (source.equals("groupFile") || source.equals("fastaFile")) {
			String groupPath = properties.getProperty("seq.group.id");
			if (!new File(groupPath).exists())
				groupPath = geneRoot + groupPath;
			scorer = ScorerFactory.buildGroupScorer(properties.getProperty("scorer.id"),
					properties.getProperty("finder.id").split("[:]")[0], GlobalParams.seqFileRoot(),
					properties.getProperty("seq.id"), properties.getIntProperty("seq.gene.length"), groupPath, geneIDFile,
					properties.getBooleanProperty("finder.discard.overlaps"));
			initialize();
			if (source.equals("fastaFile"))
				setFastaMotifFinder(scorer.getMotifFinder());
		} else {
			try {
				initialize(FileReaders.readGenes(geneRoot + properties.getProperty("seq.group.master"),
						threadID, geneIDFile));
			} catch (IOException e) {
				throw new RuntimeException("Couldn't read the group " + threadID, e);
			}
		}
	}

	/**
	 * A driver on the given genes of seq.id.
	 * 
	 * @param threadID   the thread's name
	 * @param properties
	 * @param group      the gene numbers of the group
	 */
	public BeamDriver(String threadID, UberProperties properties, int[] group) {
		super(threadID);
		this.properties = properties;
		initialize(group);
	}

	private void initialize(int[] group) {
		scorer = ScorerFactory.buildGroupScorer(properties.getProperty("scorer.id"),
				properties.getProperty("finder.id").split("[:]")[0], GlobalParams.seqFileRoot(),
				properties.getProperty("seq.id"), properties.getIntProperty("seq.gene.length"), group,
				properties.getBooleanProperty("finder.discard.overlaps"));
		initialize();
	}

	/** Builds bpScorer over scorer's finders, reads the output settings and makes out.root. */
	private void initialize() {
		GroupScorer groupScorer = (GroupScorer) scorer;
		bpScorer = ScorerFactory.buildGroupScorer(properties.getProperty("scorer.bipartite.id"),
				groupScorer.getGenomicMotifFinder(), groupScorer.getMotifFinder(),
				properties.getBooleanProperty("finder.discard.overlaps"));
		scorer.setUsePrior(properties.getBooleanProperty("scorer.prior.use"));
		bpScorer.setUsePrior(properties.getBooleanProperty("scorer.prior.use"));
		testID = properties.getProperty("out.test.id");
		subtestID = properties.getProperty("out.subtest.id", "");
		fileRoot = properties.getProperty("out.root");
		new File(fileRoot).mkdirs();
	}

	/**
	 * @return the scorer of the single motifs
	 */
	public Scorer getScorer() {
		return scorer;
	}

	/**
	 * @param b false to write no result files
	 */
	public void setVerboseSave(boolean b) {
		verboseSave = b;
	}

	/**
	 * @param mf the finder over the FASTA group, whose hits printBestMotif lists
	 */
	public void setFastaMotifFinder(MotifFinder mf) {
		fastaMotifFinder = mf;
	}

	@Override
	public void run() {
		try {
			runBeamPlus();
		} catch (IOException e) {
			throw new RuntimeException("in " + getName(), e);
		}
	}

	/**
	 * Runs the searches that driver.run.* switch on, filters each, merges them and filters the
	 * merged result.
	 * 
	 * @return the merged motifs, best first
	 * @throws IOException when a result file can't be written
	 */
	public Motif[] runBeamPlus() throws IOException {
		Stopwatch timer = new Stopwatch();
		saveProperties();
		Motif[] beamResult = new Motif[0], ambResult = new Motif[0], bipartiteResult = new Motif[0];
		if (properties.getBooleanProperty("driver.run.beam"))
			beamResult = MotifUtils.removeRepetitiveMotifs(runBeamEtc());
		if (properties.getBooleanProperty("driver.run.ambiguizer"))
			ambResult = MotifUtils.removeRepetitiveMotifs(runAmbiguizerEtc(beamResult));
		if (properties.getBooleanProperty("driver.run.bipartites"))
			bipartiteResult = MotifUtils.removeRepetitiveMotifs(runBipartitesEtc());
		beamResult = runFilterEtc(beamResult, "BEAM", properties.getDoubleProperty("filter.phi.beam.min"));
		ambResult = runFilterEtc(ambResult, "PRISM", properties.getDoubleProperty("filter.phi.amb.min"));
		bipartiteResult = runFilterEtc(bipartiteResult, "SPACER",
				properties.getDoubleProperty("filter.phi.bipartite.min"));
		Motif[] merged = runMergeEtc(new Motif[][] { beamResult, ambResult, bipartiteResult });
		merged = runFilterEtc(merged, "SCOPE", properties.getDoubleProperty("filter.phi.relaxed.min"));
		if (merged.length > 0)
			printBestMotif(merged[0]);
		saveSpecialStats(merged, timer);
		return merged;
	}

	/**
	 * BEAM: grows exact motifs from beam.motif.length.min to beam.motif.length.max, one base at a
	 * time (on both ends when beam.motif.growth.bidirectional), keeping the beam.width best of
	 * each length that occur in at least beam.group.count.min group genes.
	 * 
	 * @return the beam.return.size best motifs of all lengths, best first
	 * @throws IOException
	 */
	public Motif[] runBeamEtc() throws IOException {
		Stopwatch timer = new Stopwatch();
		int width = properties.getIntProperty("beam.width");
		int maxLength = properties.getIntProperty("beam.motif.length.max");
		boolean bidirectional = properties.getBooleanProperty("beam.motif.growth.bidirectional");
		Motif[] beam = MotifUtils.enumerateMotifs(Alphabet.DEFAULT, Alphabet.DEFAULT_PRIMARY,
				properties.getIntProperty("beam.motif.length.min"), false);
		List<Motif> found = new ArrayList<>();
		while (true) {
			beam = bestOf(beam, width, "BEAM");
			found.addAll(Arrays.asList(beam));
			if (beam.length == 0 || beam[0].length() >= maxLength)
				break;
			Motif[] right = MotifUtils.getExtensionsOf(Alphabet.DEFAULT_PRIMARY, beam, Motif.RIGHT);
			beam = bidirectional ? concat(right, MotifUtils.getExtensionsOf(Alphabet.DEFAULT_PRIMARY, beam,
					Motif.LEFT)) : right;
		}
		Motif[] result = best(found.toArray(new Motif[0]), properties.getIntProperty("beam.return.size"));
		saveResults(result, "BEAM", timer, overlapComparator());
		return result;
	}

	/**
	 * PRISM: makes each motif more degenerate while its score improves, keeping at least
	 * ambiguizer.motif.min.non.N.count specific bases.
	 * 
	 * @param motifs BEAM's motifs
	 * @return the degenerate motifs, best first
	 * @throws IOException
	 */
	public Motif[] runAmbiguizerEtc(Motif[] motifs) throws IOException {
		Stopwatch timer = new Stopwatch();
		int minNonN = properties.getIntProperty("ambiguizer.motif.min.non.N.count");
		Set<Motif> result = new LinkedHashSet<>();
		for (Motif m : motifs) {
			Motif mutated = Ambiguizer.mutate(m, scorer, m.length() - minNonN);
			mutated.setAlgorithm("PRISM");
			if (mutated.length() - mutated.getNCount() >= minNonN)
				result.add(mutated);
		}
		Motif[] ambResult = best(result.toArray(new Motif[0]), result.size());
		saveResults(ambResult, "PRISM", timer, overlapComparator());
		return ambResult;
	}

	/**
	 * SPACER: scores every bipartite motif of two beam.bipartite.motif.length.min / 2 halves
	 * with beam.bipartite.ncount.min to beam.bipartite.ncount.max n's between them.
	 * 
	 * @return the beam.bipartite.width best, best first
	 * @throws IOException
	 */
	public Motif[] runBipartitesEtc() throws IOException {
		Stopwatch timer = new Stopwatch();
		Motif[] motifs = MotifUtils.enumerateMotifs(properties.getIntProperty("beam.bipartite.motif.length.min"),
				false, properties.getIntProperty("beam.bipartite.ncount.min"),
				properties.getIntProperty("beam.bipartite.ncount.max"));
		Set<Motif> distinct = new LinkedHashSet<>();
		for (Motif m : motifs)
			distinct.add(m.setFlag(properties.getBooleanProperty("beam.userevcomp")));
		motifs = distinct.toArray(new Motif[0]);
		bpScorer.setScores(motifs);
		Motif[] result = best(MotifUtils.filterByScore(motifs, properties.getDoubleProperty("filter.score.min")),
				properties.getIntProperty("beam.bipartite.width"));
		for (Motif m : result)
			m.setAlgorithm("SPACER");
		saveResults(result, "SPACER", timer, overlapComparator());
		return result;
	}

	/**
	 * Drops motifs scored under filter.score.min, then, by filter.name, every motif too like a
	 * better one: "phi" when their phi is at least the given one, "overlap" when they overlap by
	 * filter.overlap.min; "none" keeps them.
	 * 
	 * @param motifs
	 * @param section the search the motifs come from, naming its result file
	 * @param phi
	 * @return the kept motifs, best first
	 * @throws IOException
	 */
	public Motif[] runFilterEtc(Motif[] motifs, String section, double phi) throws IOException {
		Stopwatch timer = new Stopwatch();
		Motif[] result = MotifUtils.filterByScore(motifs, properties.getDoubleProperty("filter.score.min"));
		Arrays.sort(result);
		String filter = properties.getProperty("filter.name");
		if ("phi".equals(filter))
			result = MotifUtils.cleanMotifArray(result, new PhiComparator(scorer, phi));
		else if ("overlap".equals(filter))
			result = MotifUtils.cleanMotifArray(result, overlapComparator());
		saveFilterResults(result, section, timer);
		return result;
	}

	/**
	 * SCOPE: the motifs of all searches in one list, best first; a motif found by several keeps
	 * its highest score.
	 * 
	 * @param sections the motifs of each search
	 * @return the merged motifs
	 * @throws IOException
	 */
	public Motif[] runMergeEtc(Motif[][] sections) throws IOException {
		Stopwatch timer = new Stopwatch();
		Motif[] merged = new Motif[0];
		for (Motif[] section : sections)
			merged = concat(merged, section);
		Arrays.sort(merged);
		merged = MotifUtils.cleanMotifArray(merged, new ScoreComparator());
		saveResults(merged, "SCOPE", timer, overlapComparator());
		return merged;
	}

	/**
	 * Prints the motif and, for a FASTA group, its hits.
	 * 
	 * @param m
	 */
	public void printBestMotif(Motif m) {
		Print.println(getName() + " best motif: " + m + " (" + m.getAlgorithm() + ")");
		if (fastaMotifFinder != null)
			Print.printArray(SearchUtils.getMotifInstances(m, fastaMotifFinder));
	}

	/**
	 * Writes a filter's result to out.root/NAME_SECTION.txt.
	 * 
	 * @param motifs
	 * @param section
	 * @param timer
	 * @throws IOException
	 */
	public void saveFilterResults(Motif[] motifs, String section, Stopwatch timer) throws IOException {
		if (verboseSave)
			FileWriters.writeFile(motifs, filePrefix() + "_" + section + ".txt", "Time: " + timer.getElapsedTime());
	}

	/**
	 * Writes the run's settings to out.root/NAME.param.
	 * 
	 * @throws IOException
	 */
	public void saveProperties() throws IOException {
		if (verboseSave)
			FileWriters.writeFile(properties, filePrefix() + ".param");
	}

	/**
	 * Writes a search's result to out.root/NAME_ID_raw.txt and, where seq.motifs.known.id names
	 * known motifs, how they compare to out.root/NAME_ID_stats.txt.
	 * 
	 * @param motifs
	 * @param id
	 * @param timer
	 * @param comp   decides when a found motif matches a known one
	 * @throws IOException
	 */
	public void saveResults(Motif[] motifs, String id, Stopwatch timer, MotifComparator comp) throws IOException {
		if (!verboseSave)
			return;
		FileWriters.writeFile(motifs, filePrefix() + "_" + id + "_raw.txt", "Time: " + timer.getElapsedTime());
		Motif[] known = knownMotifs();
		if (known != null)
			ResultsEvaluator.generateStats(comp, motifs, known, timer, filePrefix() + "_" + id + "_stats.txt", scorer,
					properties.getProperty("out.sum.test.value"));
	}

	/**
	 * Writes how the best motifs compare to the first known motif to out.root/NAME_special.txt.
	 * 
	 * @param motifs
	 * @param timer
	 */
	public void saveSpecialStats(Motif[] motifs, Stopwatch timer) {
		Motif[] known;
		try {
			known = knownMotifs();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		if (verboseSave && known != null && motifs.length > 0)
			ResultsEvaluator.generateSpecialStats(motifs, known[0], timer, filePrefix() + "_special.txt", scorer);
	}

	/** @return the motifs of the file seq.motifs.known.id names, or null */
	private Motif[] knownMotifs() throws IOException {
		String knownID = properties.getProperty("seq.motifs.known.id");
		return knownID == null ? null : FileReaders.readMotifs(GlobalParams.motifFileRoot() + knownID, false, Alphabet.FULL);
	}

	/** @return the comparator that calls motifs equal when they overlap by filter.overlap.min */
	private OverlapComparator overlapComparator() {
		return new OverlapComparator(properties.getDoubleProperty("filter.overlap.min"));
	}

	private String filePrefix() {
		return fileRoot + getName() + subtestID;
	}

	/**
	 * Scores the motifs (each once), drops those in fewer than beam.group.count.min group genes
	 * or scored under filter.score.min (or not a number) and keeps the best.
	 */
	private Motif[] bestOf(Motif[] motifs, int size, String algorithm) {
		boolean useRevComp = properties.getBooleanProperty("beam.userevcomp");
		int minCount = properties.getIntProperty("beam.group.count.min");
		Set<Motif> distinct = new LinkedHashSet<>();
		for (Motif m : motifs)
			distinct.add(m.useRevComp() == useRevComp ? m : m.setFlag(useRevComp));
		List<Motif> kept = new ArrayList<>();
		for (Motif m : distinct) {
			if (scorer instanceof GroupScorer && ((GroupScorer) scorer).getGroupCount(m) < minCount)
				continue;
			scorer.setScore(m);
			m.setAlgorithm(algorithm);
			kept.add(m);
		}
		return best(MotifUtils.filterByScore(kept.toArray(new Motif[0]), properties.getDoubleProperty("filter.score.min")),
				size);
	}

	/** Sorts the scored motifs, best first, and keeps the first size of them. */
	private static Motif[] best(Motif[] motifs, int size) {
		Arrays.sort(motifs);
		return Arrays.copyOf(motifs, Math.min(size, motifs.length));
	}

	private static Motif[] concat(Motif[] a, Motif[] b) {
		Motif[] c = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}
}
