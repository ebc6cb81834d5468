package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.GlobalParams;
import edu.soldelix.bglab.beam.web.InvalidGeneListException;
import edu.soldelix.bglab.io.FileReaders;
import edu.soldelix.bglab.io.FileWriters;
import edu.soldelix.bglab.io.IllegalFastaFileException;
import edu.soldelix.bglab.io.UnknownGeneException;
import edu.soldelix.bglab.model.PWM;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifComparator;
import edu.soldelix.bglab.motif.MotifInstance;
import edu.soldelix.bglab.motif.MotifUtils;
import edu.soldelix.bglab.score.GroupScorer;
import edu.soldelix.bglab.score.ScorerFactory;
import edu.soldelix.bglab.search.CompositeMotifFinder;
import edu.soldelix.bglab.search.FindResults;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.search.MotifFinderFactory;
import edu.soldelix.bglab.search.SearchUtils;
import edu.soldelix.bglab.search.SuffixArrayMotifFinder;
import edu.soldelix.bglab.util.MiscUtils;
import edu.soldelix.bglab.util.MoreArrays;
import edu.soldelix.bglab.util.NiceFormatter;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.Stopwatch;
import edu.soldelix.bglab.util.UberProperties;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CGIDriver extends BeamDriver {
	private static final String GENES_WITH_MOTIF_WHICH_IMPROVE_SCORE = "genesWithMotifWhichImproveScore";
	private static final String GENES_WITH_MOTIF_WHICH_DO_NOT_IMPROVE_SCORE = "genesWithMotifWhichDoNotImproveScore";

	private static final String INTRON_MARKER = "^intron";

	/**
	 * Tests whether base b is covered by code a under the IUPAC nucleotide codes, ignoring case;
	 * 'n' in a covers every base. The test is one-way: ambiguousMatch('r', 'a') is true but
	 * ambiguousMatch('a', 'r') is false. So a must come from the consensus and b from a concrete
	 * instance.
	 */
	private static boolean ambiguousMatch(char a, char b) {
		a = Character.toLowerCase(a);
		b = Character.toLowerCase(b);
		if (a == b || a == 'n')
			return true;
		if (b == 'a')
			return (a == 'm' || a == 'r' || a == 'w' || a == 'v' ||
				a == 'h' || a == 'd');
		if (b == 'c')
			return (a == 'm' || a == 's' || a == 'y' || a == 'v' ||
				a == 'h' || a == 'b');
		if (b == 'g')
			return (a == 'r' || a == 's' || a == 'k' || a == 'v' ||
				a == 'd' || a == 'b');
		if (b == 't')
			return (a == 'w' || a == 'y' || a == 'k' || a == 'h' ||
				a == 'd' || a == 'b');
		return false;
	}

	/** The gene numbers of the genes in this group. */
	int[] geneIDs = null;
	/** The length of each gene to consider. */
	private int geneLength;
	/** The names of the genes in this group. */
	private String[] geneNames;

	/** The length of each gene used in this search. */
	private final int[] groupLength;

	private boolean isFasta = false;

	/**
	 * Map keyed by Motif and lists the genes which contain the motif and
	 * whether they improve or do not improve the motif's significance.
	 */
	private java.util.SortedMap<Motif, MotifGeneListSummary> motifGeneSummaries;

	/**
	 * Filled by getMotifInstances. Text and XML output for the same motif share one cached array.
	 */
	private final Map<Motif, MotifInstance[]> motifStatsCache = new Hashtable<>();

	/**
	 * Will not produce results for PRISM, SPACER, or BEAM but just ensure that
	 * it calculates signficances on the requiredMotifs.
	 */
	private boolean onlyForcedMotifs;
	
	/**
	 * Keyed by method name and maps to the motifs found by that method.
	 */
	private Map<String,Motif[]> results;

	private final SortedMap<Integer, List<String>> geneNumberSynonymsMap = new TreeMap<>();

	/**
	 * Counts distinct gene names, so several hits in one gene count once.
	 */
	protected int getCoverageCount(MotifInstance[] instances) {
		Set<String> genes = new HashSet<>();
		for (int i = 0; i < instances.length; i++)
			genes.add(instances[i].getGeneName());
		return genes.size();
	}

	private static final Pattern aLetter = Pattern.compile("[a-zA-Z]");
	static final Pattern patLocation = Pattern.compile("(-?\\d+) to (-?\\d+)");

	/**
	 * Each line of the gene list file holds a synonym followed by whitespace
	 * and the gene number, e.g.:
	 *
	 * "CRB3	42163"
	 */
	private static final Pattern synonymAndGeneNumberPattern = Pattern.compile("([^ \t]+)[ \t]+([0-9]+)$");

	public CGIDriver(String threadID, UberProperties properties)
		throws UnknownGeneException, IOException
	{
		super(threadID);
		this.properties = properties;

		// Set up the MotifFinder.
		String seqID = properties.getProperty("seq.id");
		String groupSeqID = seqID;

		String seqRoot = GlobalParams.seqFileRoot();
		String groupSeqRoot = seqRoot;

		geneLength = properties.getIntProperty("seq.gene.length");
		// "finder.id" may be "genomic:group". With one part, both finders use it. With three or
		// more parts, only the first is used, for both.
		String[] finderIDs = properties.getProperty("finder.id").split("[:]");

		String finderID = finderIDs[0];
		String groupFinderID = finderID;

		if (finderIDs.length == 2)
		 	groupFinderID = finderIDs[1];
		
		boolean discardOverlaps = properties.getBooleanProperty("finder.discard.overlaps");
		onlyForcedMotifs = Boolean.parseBoolean(properties.getProperty("output.motifs.exclusively"));
		boolean usePrior = properties.getBooleanProperty("scorer.prior.use");
		String scorerID = properties.getProperty("scorer.id");
		String bpScorerID = properties.getProperty("scorer.bipartite.id");

		// The following file is used to map passed in gene names to the
		// internal, unique integer id of genes used by BEAM.
		// Passed-in gene names will be compared using ~case insensitive
		// comparison to the string entries in the first column of the file.
		String geneRoot = GlobalParams.geneFileRoot();
		String geneNameMaster = properties.getProperty("seq.genes.names.master");
		String geneListFilePath = geneRoot + geneNameMaster;
		File geneListFile = new File(geneListFilePath);
		FileReader geneIDsIn = new FileReader(geneListFile);
		// Lookups ignore case, so a later line whose synonym differs only in case counts as a
		// duplicate. The first assignment in the file wins.
		final SortedMap<String, Integer> synonymGeneNumbersMap = new TreeMap<>(MiscUtils.caseInsensitiveStringComparator);
		// If user passes in an unknown gene (could be because it has become
		// a duplicate through aliases) we need to check to see if all its
		// introns are present so that you can return the results of having
		// used all the introns separately.
		final SortedMap<String, List<String>> geneNameToIntronsMap = new TreeMap<>(MiscUtils.caseInsensitiveStringComparator);
		LineNumberReader lineReader = new LineNumberReader(geneIDsIn);
		String line = null;
		int preExistingDuplicateCtr = 0;
		while ((line = lineReader.readLine()) != null)
		{
			line = line.trim();
			if (line.length() == 0)
				continue;
			Matcher matcher = synonymAndGeneNumberPattern.matcher(line);
			if (!matcher.matches()) {
				Print.println("Problem parsing line " + lineReader.getLineNumber() + " from geneList file '" + geneListFile.getName() + "'. Line: " + line);
				continue;
			}
			
			String synonym = matcher.group(1);
			Integer geneNumber = Integer.parseInt(matcher.group(2));
			
			// INTRON_MARKER is matched as a literal substring; the '^' is part of the text, not a
			// regex anchor. A synonym "ABC^intron2" is listed under base name "ABC" and is also
			// registered as a synonym in its own right below.
			if (synonym.contains(INTRON_MARKER)) {
				String baseGenename = synonym.substring(0, synonym.indexOf(INTRON_MARKER));
				List<String> introns = geneNameToIntronsMap.get(baseGenename);
				if (introns == null) {
					introns = new ArrayList<>();
					geneNameToIntronsMap.put(baseGenename, introns);
				}
				introns.add(synonym);
			}

			if (synonymGeneNumbersMap.containsKey(synonym)) {
				Integer previousGeneNumber = synonymGeneNumbersMap.get(synonym);
				Print.println(++preExistingDuplicateCtr + ": Pre-existing duplicate synonym! Synonym '" + synonym + "' already assigned to gene id " + previousGeneNumber + " and now found again being assigned to " + geneNumber + ". Line #" + lineReader.getLineNumber() + " in geneList file '" + geneListFile.getName() + "'. Line: " + line);
				continue;
			}
			synonymGeneNumbersMap.put(synonym, geneNumber);
			List<String> geneNumberSynonyms = geneNumberSynonymsMap.get(geneNumber);
			if (geneNumberSynonyms == null) {
				geneNumberSynonyms = new ArrayList<>();
				geneNumberSynonymsMap.put(geneNumber, geneNumberSynonyms);
			}
			if (geneNumberSynonyms.contains(synonym.toUpperCase())) {
				Print.println("GeneNumber Synonym being entered twice: '" + synonym + "' already assigned to gene id " + geneNumber + " and is being assigned again. Line #" + lineReader.getLineNumber() + " in geneList file '" + geneListFile.getName() + "'. Line: " + line);
				continue;
			}
			// Synonyms are stored upper-cased, in file order. The first entry is the name written
			// as geneName in the XML gene summaries.
			geneNumberSynonyms.add(synonym.toUpperCase());
		}
		lineReader.close();

		// The following code decides if a list of genes or a fasta file are
		// used as input and does it work.
		// If a list of gene names was passed in, then find corresponding
		// gene id numbers.
		// If fasta file was passed in, form a sequence and assign sequential
		// gene numbers.
		if (properties.getProperty("query.genes") != null) {
			// An empty gene list is accepted only when required motifs are given. The run then
			// only scores those motifs.
			if (properties.getProperty("query.genes").length() == 0) {
				geneNames = new String[0];
			} else {
				geneNames = properties.getProperty("query.genes").replaceFirst("^[;\\s]+", "").split("[;\\s]+");
				geneNames = (String[]) MoreArrays.sortAndRemoveDuplicates(geneNames);
			}
			
			// With a single gene the minimum group count is lowered to 1.
			if (geneNames.length == 1)
				properties.setProperty("beam.group.count.min", "1");
			else if (geneNames.length == 0) {
				if (properties.getProperty("output.motifs.required") == null)
					throw new InvalidGeneListException("You must specify at least one gene.");
				onlyForcedMotifs = true;
			}

			// Construct the array of gene names.
			List<FileReaders.NameAndID> foundGenes = new ArrayList<>();
			List<String> notFoundGenes = new ArrayList<>();
			for (int geneNameIndex = 0; geneNameIndex < geneNames.length; geneNameIndex++)
			{
				String geneName = geneNames[geneNameIndex];
				
				// An exact synonym match takes precedence over intron expansion. A name that is
				// both a synonym and an intron base never expands to its introns.
				Integer geneNumber = synonymGeneNumbersMap.get(geneName);
				if (geneNumber != null) {
					foundGenes.add(new FileReaders.NameAndID(geneName, geneNumber.intValue()));
					Print.println("Passed in name " + geneName + " found among synonyms to internal geneNumber: " + geneNumber + ". The entire list of synonyms for this gene is: " + geneNumberSynonymsMap.get(geneNumber).toString());
					continue;
				}
				
				// A name that is not itself a synonym, but is the base of intron synonyms, is
				// replaced by all of its intron entries.
				if (geneNameToIntronsMap.containsKey(geneName)) {
					List<String> introns = geneNameToIntronsMap.get(geneName);
					for (String intron : introns) {
						Integer intronGeneNumber = synonymGeneNumbersMap.get(intron);
						if (intronGeneNumber == null)
							throw new RuntimeException("Could not retrieve introns for gene: " + geneName + " even though it is supposed to have these introns: " + introns.toString());
						foundGenes.add(new FileReaders.NameAndID(intron, intronGeneNumber.intValue()));
						Print.println("Passed in name " + geneName + " caused: " + intron + " at fasta file index " + intronGeneNumber + " to be added to foundGenes");
					}
					continue;
				}
				
				notFoundGenes.add(geneName);
				Print.println("Passed in name " + geneName + "  could not be found!");
			}
			// All unknown names are collected first so that the exception lists every one of them,
			// not just the first.
			if (notFoundGenes.size() > 0)
				throw new UnknownGeneException(notFoundGenes.toString());

			// geneNames[i] and geneIDs[i] must describe the same gene, so both arrays are filled
			// from this one sorted list.
			Collections.sort(foundGenes);
			geneNames = new String[foundGenes.size()];
			geneIDs = new int[foundGenes.size()];
			for (int geneNumberIndex = 0; geneNumberIndex < geneIDs.length; geneNumberIndex++)
			{
				FileReaders.NameAndID nameAndID = foundGenes.get(geneNumberIndex);
				geneNames[geneNumberIndex] = nameAndID.getName();
				geneIDs[geneNumberIndex] = nameAndID.getId();
			}
		} else {
			isFasta = true;
			List<String> geneNameList = new ArrayList<>();
			{
				File inputFastaFile = new File(properties.getProperty("seq.group.id"));
				// The FASTA input is rewritten as a temporary raw file holding one sequence per
				// line. The group MotifFinder is then built from that file instead of the genome
				// files.
				File outputFastaFile = File.createTempFile(inputFastaFile.getName(), ".raw");
				// Have file deleted on JVM exit
				outputFastaFile.deleteOnExit();

				groupSeqRoot = (outputFastaFile.getParent() + File.separatorChar);
				groupSeqID = outputFastaFile.getName();

				FileWriter rawSequenceOut = new FileWriter(outputFastaFile);
				LineNumberReader fastaReader = new LineNumberReader(new FileReader(inputFastaFile));
				int maxLength = 0;
				try {
					String fastaLine = fastaReader.readLine();
					String errorMessage = null;
					do {
						// Every record, including the first, must begin with a '>' header line.
						if (fastaLine == null || !fastaLine.startsWith(">")) {
							errorMessage = "Line " + fastaReader.getLineNumber() + " did not start with '>' as expected: " + fastaLine;
							Print.println(errorMessage);
							throw new IllegalFastaFileException(errorMessage);
						}
						final String delimiter = "[|;, ]";
						// The gene name is the header text up to the first '|', ';', ',' or space.
						// For example, ">abc|xyz" gives "abc".
						String passedInGeneName = fastaLine.substring(1).split(delimiter)[0];
						String geneName = passedInGeneName;

						// If the geneName is a duplicate, then append " (copy #)
						// to the genename to make it unique.
						int copyNumber = 0;
						// Repeated names get a suffix. Three headers named "abc" become "abc",
						// "abc (copy 1)" and "abc (copy 2)".
						while (geneNameList.contains(geneName))
							geneName = passedInGeneName + " (copy " + ++copyNumber + ")";
						geneNameList.add(geneName);

						StringBuilder sb = new StringBuilder();
						// Sequence lines are trimmed and blank lines dropped. Lines are
						// concatenated until the next header or the end of the file.
						while (((fastaLine = fastaReader.readLine()) != null) &&
							!fastaLine.startsWith(">"))
						{
							fastaLine = fastaLine.trim();
							if (fastaLine.length() > 0)
								sb.append(fastaLine);
						}
						String sequence = sb.toString();

						// Verify that the data received looks valid.
						if ((!Pattern.matches("^[acgtnACGTN]*$", sequence))) {
							errorMessage = "Fasta data can only contain these characters: acgtnACGTN. Your data for input gene " + geneName + " does not"
								+" seem to be valid sequence data: " + sequence;
							Print.println(errorMessage);
							throw new IllegalFastaFileException(errorMessage);
						}
						rawSequenceOut.append(sequence);
						maxLength = Math.max(maxLength, sequence.length());
						rawSequenceOut.append(System.getProperty("line.separator"));
					} while (fastaLine != null);

					// Now create the geneNames and geneIDs
					geneNames = new String[geneNameList.size()];
					geneIDs = new int[geneNames.length];
					for (int geneIndex = 0; geneIndex < geneNames.length; geneIndex++) {
						geneNames[geneIndex] = geneNameList.get(geneIndex);
						// FASTA genes get IDs 1..n in input order.
						geneIDs[geneIndex] = (geneIndex + 1);
					}

					// Picks the smallest bucket that holds the longest sequence, capped at 2500.
					// The length is only ever reduced, never increased. For example, maxLength 650
					// with geneLength 1000 gives 800.
					int[] lengthValues = new int[] { 100, 200, 400, 800, 1000, 1500, 2500 };
					int newGeneLength = 0;
					for (int lengthIndex = 0; lengthIndex < lengthValues.length; lengthIndex++) {
						newGeneLength = lengthValues[lengthIndex];
						if (maxLength <= newGeneLength)
							break;
					}
					if (newGeneLength < geneLength) {
						Print.println("Gene length changed from " + geneLength + " to " + newGeneLength + " because the biggest Fasta sequence sent in is " + maxLength);
						geneLength = newGeneLength;
						// Written back so that later readers of the properties, including the
						// output, see the reduced length.
						properties.setProperty("seq.gene.length", String.valueOf(geneLength));
					}
				} finally {
					rawSequenceOut.close();
					fastaReader.close();
				}
			}
		}
		
		MotifFinder groupMF = MotifFinderFactory.buildGroupMFFromFile(groupFinderID, groupSeqRoot, groupSeqID, geneLength, geneIDs);
		MotifFinder mf = MotifFinderFactory.buildMFFromFile(finderID, seqRoot, seqID, geneLength);
		
		float groupAveragePercentageLengthVariation = groupMF.getAveragePercentageLengthVariation();

		// Set the scorer based upon the sequence length variation of the
		// group.
		int sequenceLengthMaxAveragePercentageVariation = properties.getIntProperty("sequence.length.max.average.percentage.variation");
		String lowVarianceScorerID = properties.getProperty("sequence.length.low.variation.scorer.id");
		String highVarianceScorerID = properties.getProperty("sequence.length.high.variation.scorer.id");
		// && binds tighter than ||. The low-variation scorer is used either when the variation is
		// within the limit, or, for gene-list input only, when the configured scorer is already
		// the low-variation one. For FASTA input only the variation decides.
		boolean useLowVarianceScorer =
			(!isFasta &&
			 scorerID.equals(lowVarianceScorerID)) ||
			groupAveragePercentageLengthVariation <= sequenceLengthMaxAveragePercentageVariation;

		if (useLowVarianceScorer)
			scorerID = lowVarianceScorerID;
		else
			scorerID = highVarianceScorerID;
		
		// Recorded in the properties because the text and XML output report these values.
		properties.setProperty("scorer.id", scorerID);
		properties.setProperty("scorer.using.low.variation.scorer", String.valueOf(useLowVarianceScorer));
		properties.setProperty("sequence.length.average.percentage.variation", String.valueOf(groupAveragePercentageLengthVariation));
		Print.println("usingLowVarianceScorer: " + useLowVarianceScorer);
		Print.println("sequence.length.average.percentage.variation: " + groupAveragePercentageLengthVariation);
		Print.println("scorerID after examining sequence lengths variation: " + scorerID);

		scorer = ScorerFactory.buildGroupScorer(scorerID, mf, groupMF, discardOverlaps);

		// Set up the bipartite scorer over the same genomic and group
		// MotifFinders as the main scorer.
		bpScorer = ScorerFactory.buildGroupScorer(bpScorerID, ((GroupScorer)scorer).getGenomicMotifFinder(),
				scorer.getMotifFinder(), discardOverlaps);

		scorer.setUsePrior(usePrior);
		bpScorer.setUsePrior(usePrior);

		if (isFasta)
			setFastaMotifFinder(groupMF);

		// The following code just computes the length of each gene by
		// looking at the index of the last character before a series of
		// caracters that do no belong in the gene proper and counting
		// the difference from the last last such index.
		int prevPos = -1;
		groupLength = new int[geneNames.length];
		// The call to getSequence sets it up so that the geneIDs are added to the MotifFinder.
		scorer.getMotifFinder().getSequence();
		// Gene i has ID i + 1. Each length is the distance between consecutive end indices, so it
		// includes one separator position. For example, end indices 100 and 201 give lengths 101
		// and 101. writeXMLGene subtracts that 1.
		for (int i = 0; i < groupLength.length; i++) {
			int pos = scorer.getMotifFinder().getEndIndexOf(i + 1);
			groupLength[i] = (pos - prevPos);
			prevPos = pos;
		}
	}

	/**
	 * For every gene outside the group, records which of the given motifs it
	 * contains and whether adding it to the group improves the motif's score.
	 */
	private void createMotifListAndGeneListSummary(Motif[] mergedResult) {
		Print.println(CGIScope.globalTimer.getElapsedTime() + " About to look for additional genes expressing motif.");

		// Save off the original MotifFinder and breate an extra gene MotifFinder
		// holding one gene's motif information at a time.
		MotifFinder genomicMotifFinder = ((GroupScorer)scorer).getGenomicMotifFinder();
		
		MotifFinder originalGroupMotifFinder = ((GroupScorer)scorer).getMotifFinder();
		// The following section creates a MotifFinder called
		// modifiedMFWithBlank which is very similar in content to
		// the groupMF except that a 3rd MotifFinder is also
		// involved which just allows you to look at the count of
		// each motif alone and calculate the score for just it
		// and then when the modifiedMFWithGene is associated with
		// the gene, it will be count for the gene plus the group set
		// and then you can subtract these two counts and score and
		// compare them.
		char[] blankGeneChars = new char[geneLength + 1];
		Arrays.fill(blankGeneChars, '_');
		blankGeneChars[blankGeneChars.length - 1] = '$';
		MotifFinder blankMotifFinder = MotifFinderFactory.buildMF(SuffixArrayMotifFinder.class.getName(), new String(blankGeneChars), geneLength, "_extraGeneMotifFinder");
		MotifFinder modifiedGroupMFWithBlank = new CompositeMotifFinder(originalGroupMotifFinder, blankMotifFinder);

		motifGeneSummaries = new TreeMap<>();
		int geneCount = genomicMotifFinder.getGeneCount();
		// binarySearch below needs ascending order. This sorts the geneIDs field itself in place.
		Arrays.sort(geneIDs);
		for (int geneID = 1; geneID <= geneCount; geneID++) {
			// Progress is logged for gene IDs 1, 251, 501 and so on.
			boolean printInfo = (geneID - 1) % 250 == 0;
			// Gene numbers in a FASTA run are just input positions (1..n) and say nothing about
			// genomic IDs, so no gene is skipped there.
			if (!isFasta && Arrays.binarySearch(geneIDs, geneID) >= 0) {
				if (printInfo)
					Print.println("In createMotifListAndGeneListSummary(mergedResult), skipping gene " + geneID + " because it part of the original search's group.");
				continue;
			}
			
			MotifFinder.resetExtraGeneSoftCache();
			String geneSequence = genomicMotifFinder.getGeneSequence(geneID);
			
			// The '$' terminates the single gene, as in the blank gene above.
			MotifFinder singleGeneMotifFinder = new SuffixArrayMotifFinder("_extraGeneMotifFinder", geneSequence + '$', geneLength);
			// Presumably the fasta searches are small enough that no need for
			// LRU caching instead we can store all motif instances. Have to
			// analyze modifiedGroup size though first.
			singleGeneMotifFinder.turnOnCaching();
			
			MotifFinder modifiedGroupMF = new CompositeMotifFinder(originalGroupMotifFinder, singleGeneMotifFinder);
			int geneContainsMotifCount = 0;
			for (int motifIndex = 0; motifIndex < mergedResult.length; motifIndex++) {
				Motif motif = mergedResult[motifIndex];
				MotifGeneListSummary motifGeneListSummary = motifGeneSummaries.get(motif);
				if (motifGeneListSummary == null) {
					// Built once per motif, on the first gene. The baseline count and score are
					// then reused for every later gene.
					motifGeneListSummary = new MotifGeneListSummary(motif, modifiedGroupMFWithBlank, (GroupScorer)scorer);
					motifGeneSummaries.put(motif, motifGeneListSummary);
				}
				boolean geneContainsMotif = motifGeneListSummary.evaluateGene(Integer.valueOf(geneID), modifiedGroupMF);
				if (geneContainsMotif)
					geneContainsMotifCount++;
			}
			if (printInfo)
				Print.println(CGIScope.globalTimer.getElapsedTime() + " GeneID: " + geneID + " # of significant motifs which this gene includes: " + geneContainsMotifCount + "/" + mergedResult.length);
		}

		// Restore the original MotifFinder.
		((GroupScorer)scorer).setMotifFinder(originalGroupMotifFinder);

		int motifNumber = 1;
		for (MotifGeneListSummary motifGeneListSummary : motifGeneSummaries.values()) {
			SortedSet<MotifGeneSummary> goodGeneIDs = motifGeneListSummary.getGoodGenes();
			SortedSet<MotifGeneSummary> okayGeneIDs = motifGeneListSummary.getOkayGenes();
			Print.println(CGIScope.globalTimer.getElapsedTime() + " Motif #" + motifNumber++ + " " + motifGeneListSummary.getMotif() + " Examined " + (goodGeneIDs.size() + okayGeneIDs.size() + motifGeneListSummary.getGenesWithoutMotifCount()) + " genes. # good genes: " + goodGeneIDs.size() + " # okay genes: " + okayGeneIDs.size() + " # genes without motif: " + motifGeneListSummary.getGenesWithoutMotifCount());
			Print.println("\t" + goodGeneIDs.size() + " genes with motif and increase sig score.");
			Print.println("\t" + okayGeneIDs.size() + " genes with motif but do not increase sig score.");
		}
	}
	
	/**
	 * Padding '_' characters before each gene are stripped. Sequence lines are wrapped at 60
	 * bases, so 130 bases print as lines of 60, 60 and 10.
	 */
	private String getGeneGroupSequenceInFastaFormat() {
		StringBuilder sb = new StringBuilder();
		sb.append("Sequences for genes: " + MiscUtils.join(";", geneNames) + "\n");
		int prevPos = -1;
		String sequence = scorer.getMotifFinder().getSequence();
		for (int i = 0; i < geneNames.length; i++) {
			String geneName = geneNames[i];
			int pos = scorer.getMotifFinder().getEndIndexOf(i + 1);

			String geneSequence = sequence.substring(prevPos + 1, pos);
			// Strip off all the filling characters "_" at the front.
			int lastFillerCharPos = geneSequence.lastIndexOf('_');
			if (lastFillerCharPos != -1)
				geneSequence = geneSequence.substring(lastFillerCharPos + 1);
			
			prevPos = pos;
			sb.append(">" + geneName + "; upstream sequence, from -" + geneSequence.length() + " to -1, size " + geneSequence.length() + "\n");
			for (int baseIndex = 0; baseIndex < geneSequence.length();) {
				int endIndex = Math.min(baseIndex + 60, geneSequence.length());
				sb.append(geneSequence.substring(baseIndex, endIndex) + "\n");
				baseIndex = endIndex;
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the positioned instances of the motif in the group, one entry
	 * per hit.
	 */
	private MotifInstance[] getMotifInstances(Motif m) {
		// Cached per motif, so callers must not modify the returned array.
		MotifInstance[] stats = motifStatsCache.get(m);
		if (stats != null)
			return stats;

		// Start by trying to expand the motif uisng any ambiguous nucleotide before finding the results
		// of searching each expanded motif so that all matches are found.
		Motif[] occurringMotifs = SearchUtils.getOccurringInstantiations(m, scorer.getMotifFinder());

		// Prepare one instance of the motif without any revcomp flag for consensus comparison
		String seq = m.getFlaggedSequence();
		// The flagged sequence ends in a two-character revcomp flag, which is dropped here.
		seq = seq.substring(0, seq.length() - 2); // Removes the revcomp flag
		Motif mWithoutRevComp = new Motif(seq, false, m.getAlphabet());

		ArrayList<MotifInstance> statsList = new ArrayList<>();
		for (Motif element : occurringMotifs) {
			FindResults findResults = scorer.getMotifFinder().findResults(element);
			
			// Verify the real strand, consensus is m - if it has a revcomp flag and it occurs
			// on revcomp, that wasn't an actual reverse complement.
			// Use the subclass Motif's unionWith (result is the bigger motif) to find out.

			String sequence;
			String strand;
			// An expansion that fits inside the plain consensus is reported as found on '+'. Any
			// other expansion is reported by its reverse complement on '-'.
			if (mWithoutRevComp.unionWith(element).equals(mWithoutRevComp)){
				sequence = element.getSequence();
				strand = "+";
			}
			else {
				sequence = element.getRevComp().getSequence();
				strand = "-";
			}

			// Create a stats object for reach result
			MotifFinder mf = scorer.getMotifFinder();
			for (Iterator<Integer> findResultsIterator = findResults.iterator(mf); findResultsIterator.hasNext();) {
				int hitPos = (findResultsIterator.next()).intValue();
				int geneID = mf.getGeneIDOf(hitPos);

				// Information retrieval
				int upstreamOffset = hitPos - mf.getEndIndexOf(geneID);
				// Relies on group gene IDs running 1..n in the same order as geneNames.
				String geneName = geneNames[geneID - 1];

				// Populate each object with findResults data in given instance order
				statsList.add(new MotifInstance(sequence, strand, upstreamOffset, geneName));
			}
		}

		stats = statsList.toArray(new MotifInstance[0]);

		Arrays.sort(stats);

		// Cache it for future calls
		motifStatsCache.put(m, stats);
		return stats;
	}
	
	private String getTextMotifGeneSummary(MotifGeneSummary motifGeneSummary) {
		StringBuilder sb = new StringBuilder();
		sb.append("\tgene name(s): " + geneNumberSynonymsMap.get(Integer.valueOf(motifGeneSummary.getGeneID())) + "\n");
		sb.append("\tmotif count: " + motifGeneSummary.getMotifCount() + "\n");
		sb.append("\tscore delta: " + motifGeneSummary.getScoreDelta() + "\n");
		double bayesProb = motifGeneSummary.getBayesProbability(); 
		if (!Double.isNaN(bayesProb))
			sb.append("\tbayes prob.: " + bayesProb + "\n");
		return sb.toString();
	}
	
	/**
	 * Compares the consensus with the first instance after sorting. One position the consensus
	 * code does not cover marks the motif as backwards. No instances means not backwards.
	 */
	private boolean isMotifBackwards(Motif m) {
		boolean returnValue = false;
		String seq = m.getSequence();
		MotifInstance[] motifInstances = getMotifInstances(m);
		if (motifInstances != null && motifInstances.length > 0) {
			String instance = motifInstances[0].getSequence();
			for (int i = 0; i < seq.length(); i++) {
				if (!ambiguousMatch(seq.charAt(i), instance.charAt(i))) {
					returnValue = true;
					break;
				}
			}
		}
		return returnValue;
	}

	/**
	 * Writes out the plain text for the email message.
	 */
	public void outputResultsAsText(OutputStream outputStream)
		throws IOException
	{
		Writer writer = new BufferedWriter(new OutputStreamWriter(outputStream));
		NumberFormat nf = new DecimalFormat("0.0000");
		NumberFormat nfp = new DecimalFormat("#.0%");

		String organism = properties.getProperty("email.organism");
		if (organism == null)
			organism = "";
		String mode = properties.getProperty("email.analysis.mode");
		if (!isFasta)
			mode = mode + " " + geneLength;
		writer.append("Species name: " + organism + "\n");
		writer.append("Results from running BEAM");
		if (properties.getBooleanProperty("driver.run.ambiguizer"))
			writer.append(", PRISM");
		if (properties.getBooleanProperty("driver.run.bipartites"))
			writer.append(", SPACER");
		writer.append(" on " + organism + " (" + mode + ") with");
		if (isFasta)
			writer.append(" FASTA input:\n");
		else
			writer.append(" list of gene identifiers:\n");
		
		writer.append(getGeneGroupSequenceInFastaFormat());
		writer.append("\n");
		
		writer.append("Low length variation scorer used: " + properties.getProperty("scorer.using.low.variation.scorer") + "\n");
		writer.append("Group sequence length average percentage variation: " + properties.getProperty("sequence.length.average.percentage.variation") + "\n");
		writer.append("\n");

				Motif[] mergedResults = results.get("SCOPE");
				// Command line specifies number to print
				int displayCount = Math.min(mergedResults.length, properties.getIntProperty("email.max.printout"));
				// But only display the leading motifs whose significance value
				// exceeds the minimum.
				int tempDisplayCount = 0;
				// Stops at the first motif at or below the minimum, so later motifs above it are
				// not shown. Written with ! and <=, a NaN score counts as exceeding the minimum.
				while (tempDisplayCount < displayCount && !(mergedResults[tempDisplayCount].getScore() <= properties.getDoubleProperty("email.min.sig.score")))
					tempDisplayCount++;
				displayCount = tempDisplayCount;

				int sequenceWidth = "Consensus Sequence".length();
				for (int i = 0; i < displayCount; i++)
					sequenceWidth = Math.max(sequenceWidth, mergedResults[i].getSequence().length());

				writer.append("Summary of Top " + displayCount + " Motifs:\n\n");
				writer.append("\t" + NiceFormatter.normalizeLength("Consensus Sequence", sequenceWidth) + "\t" + "Count\t" + "Sig Value\t" + "Coverage\n");

				// Get motif occurence and coverage
				for (int i = 0; i < displayCount; i++)
				{
					MotifInstance[] instances = getMotifInstances(mergedResults[i]);
					// Coverage is the fraction of group genes with at least one hit; "#.0%" prints
					// 0.5 as "50.0%".
					float coverage = (float)getCoverageCount(instances) / geneNames.length;

					String seq = mergedResults[i].getFlaggedSequence();
					seq = seq.substring(0, seq.length() - 2); // Removes the revcomp flag

					writer.append("#" + (i + 1) + "\t" + NiceFormatter.normalizeLength(seq, sequenceWidth) + "\t" + instances.length + "\t" + NiceFormatter.normalizeLength(nf.format(mergedResults[i].getScore()), 9) + "\t" + nfp.format(coverage) + "\n");
				}

				writer.append("\n\n");

				// Row of each motif
				for (int i = 0; i < displayCount; i++)
				{
					writer.append("----------------------------------------------------------------------------------------------------\n\n\n");

					String seq = mergedResults[i].getFlaggedSequence();
					seq = seq.substring(0, seq.length() - 2); // Removes the revcomp flag

					writer.append("Detailed analysis of consensus sequence #" + (i + 1) + ":  " + seq + ":\n\n");

					// useRevComp decides whether both strands contributed to the score.
					String whichStrands = mergedResults[i].useRevComp() ? "Both strands" : "Only + strand";

					writer.append(whichStrands + " used to compute Sig Value of " + nf.format(mergedResults[i].getScore()) + " from scorer '" + mergedResults[i].getScorerInfo() + "'.\n\n");

					MotifInstance[] instances = getMotifInstances(mergedResults[i]);
					String[] instSeqs = new String[instances.length];
					for (int instSeqsIndex = 0; instSeqsIndex < instSeqs.length; instSeqsIndex++)
						instSeqs[instSeqsIndex] = instances[instSeqsIndex].getSequence();

					// Starting position weight matrix
					writer.append("PWM:\n" + new PWM(instSeqs) + "\n");

					sequenceWidth = Math.max("Sequence".length(), mergedResults[i].length());
					int locationWidth = "Location".length();
					for (MotifInstance element : instances)
						locationWidth = Math.max(locationWidth, element.getLocation().length());

					writer.append(NiceFormatter.normalizeLength("Sequence", sequenceWidth) + "\t" + "Strand\t" + NiceFormatter.normalizeLength("Location", locationWidth) + "\t" + "Gene\n");

					// One line per motif instance
					for (MotifInstance element : instances)
					{
						writer.append(NiceFormatter.normalizeLength(element.getSequence(), sequenceWidth) + "\t" +
							element.getStrand() + "     \t" + NiceFormatter.normalizeLength(element.getLocation(), locationWidth) + "\t" + element.getGeneName() + "\n");
					}

					if (motifGeneSummaries != null) {
						writer.append("....................................................................................................\n\n\n");
						MotifGeneListSummary motifGeneListSummary = motifGeneSummaries.get(mergedResults[i]);
						writer.append("Analysis of what other genes in genome contain this motif.\n");
						writer.append("Number of genes without this motif: " + motifGeneListSummary.genesWithoutMotif + "\n");
						SortedSet<MotifGeneSummary> goodMotifGeneSummaries = motifGeneListSummary.getGoodGenes();
						writer.append("Number of genes with this motif which would improve the group motif significance: " + goodMotifGeneSummaries.size() + "\n");
						for (MotifGeneSummary motifGeneSummary : goodMotifGeneSummaries)
							writer.append(getTextMotifGeneSummary(motifGeneSummary) + "\n");
						SortedSet<MotifGeneSummary> okayMotifGeneSummaries = motifGeneListSummary.getOkayGenes();
						writer.append("\nNumber of genes with this motif which do not improve the group motif significance: " + okayMotifGeneSummaries.size() + "\n");
						for (MotifGeneSummary motifGeneSummary : okayMotifGeneSummaries)
							writer.append(getTextMotifGeneSummary(motifGeneSummary) + "\n");
					}

					writer.append("\n\n");
				}

		writer.flush();
	}

	/**
	 * Writes this result data as XML to the given output stream.
	 */
	public void outputResultsAsXML(OutputStream outputStream)
	{
		PrintWriter writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(outputStream)));

		writeXMLHeader(writer, 0);
		writer.println();

		writer.println("<scope>");

		// The properties (and all the defaults)
		writeXMLProperties(writer, 1);

		writeXMLGenes(writer, geneNames, groupLength, 1);

		writeXMLMotifs(writer, results.get("SCOPE"), 1);

		writer.println("</scope>");

		writer.flush();
	}

	@Override
	public void printBestMotif(Motif m)
	{
	}

	/**
	 * @param section BEAM, PRISM, SPACER or SCOPE
	 * @return the motifs that section found in the last runBeamPlus
	 */
	public Motif[] getResults(String section) {
		return results.get(section);
	}

	/**
	 * Returns the motif's sequence oriented to match the strand of its first
	 * instance.
	 */
	private String reorientedMotifSequence(Motif m) {
		return (isMotifBackwards(m) ? m.getRevCompSequence() : m.getSequence());
	}

	/**
	 * Run several searches.
	 */
	@Override
	public Motif[] runBeamPlus()
		throws IOException
	{
		// Each search stage below is skipped when only forced motifs are wanted. Empty arrays
		// still pass through the filter and merge steps.
		double bipartiteFilterPhi = properties.getDoubleProperty("filter.phi.bipartite.min");
		double beamFilterPhi = properties.getDoubleProperty("filter.phi.beam.min");
		double ambFilterPhi = properties.getDoubleProperty("filter.phi.amb.min");
		double relaxedPhi = properties.getDoubleProperty("filter.phi.relaxed.min");

		boolean runBipartites = properties.getBooleanProperty("driver.run.bipartites");
		boolean runBeam = properties.getBooleanProperty("driver.run.beam");
		boolean runAmbiguizer = properties.getBooleanProperty("driver.run.ambiguizer");
		boolean findExtraGenes = properties.getBooleanProperty("find.extra.genes");

		boolean writeProgressFile = Boolean.parseBoolean(properties.getProperty("out.progress.write"));
		if (writeProgressFile)
			FileWriters.setProgressFile(properties.getProperty("out.root") + properties.getProperty("out.file"));

		Motif[] forcedMotifsResult = null;		
		String requiredOutputMotifs = properties.getProperty("output.motifs.required");
		if (requiredOutputMotifs != null) {
			// Required motifs are separated by ';' or single spaces.
			String[] forcedMotifStrings = requiredOutputMotifs.split("[; ]");
			forcedMotifsResult = new Motif[forcedMotifStrings.length];
			for (int index = 0; index < forcedMotifStrings.length; index++) {
				String motifString = forcedMotifStrings[index];
				Motif requiredMotif = Motif.parseMotif(motifString, Alphabet.FULL, true);
				forcedMotifsResult[index] = requiredMotif;
			}
			Print.println(CGIScope.globalTimer.getElapsedTime() + " Creating required output motifs: " + Arrays.toString(forcedMotifsResult) + " from input strings: " + Arrays.toString(forcedMotifStrings));
		}
		
		Motif[] beamResult;
		if (runBeam && !onlyForcedMotifs) {
			beamResult = runBeamEtc();
			beamResult = runMotifToConsensusSequenceFilter(beamResult);
			beamResult = MotifUtils.removeRepetitiveMotifs(beamResult);
		} else
			beamResult = new Motif[0];

		Motif[] ambResult;
		if (runAmbiguizer && !onlyForcedMotifs) {
			ambResult = runAmbiguizerEtc(beamResult);
			ambResult = runMotifToConsensusSequenceFilter(ambResult);
			ambResult = MotifUtils.removeRepetitiveMotifs(ambResult);
		} else
			ambResult = new Motif[0];

		Motif[] bipartiteResult;
		if (runBipartites && !onlyForcedMotifs) {
			bipartiteResult = runBipartitesEtc();
			bipartiteResult = runMotifToConsensusSequenceFilter(bipartiteResult);
			bipartiteResult = MotifUtils.removeRepetitiveMotifs(bipartiteResult);
		}
		else
			bipartiteResult = new Motif[0];

		Print.println(CGIScope.globalTimer.getElapsedTime() + " Original result sizes: beam: " + beamResult.length + " ambResult: " + ambResult.length + " bipartiteResult: " + bipartiteResult.length);
		beamResult = runFilterEtc(beamResult, "BEAM", beamFilterPhi);
		ambResult = runFilterEtc(ambResult, "PRISM", ambFilterPhi);
		bipartiteResult = runFilterEtc(bipartiteResult, "SPACER", bipartiteFilterPhi);

		Motif[] mergedResult = runMergeEtc(new Motif[][] { beamResult, ambResult, bipartiteResult });

		mergedResult = runFilterEtc(mergedResult, "SCOPE", relaxedPhi);

		mergedResult = runMotifToConsensusSequenceFilter(mergedResult);

		if (mergedResult.length > 0)
			printBestMotif(mergedResult[0]);
		
		Print.println(CGIScope.globalTimer.getElapsedTime() + " Finished mergingResults to a total of: " + mergedResult.length + ". Filtered result sizes: beam: " + beamResult.length + " ambResult: " + ambResult.length + " bipartiteResult: " + bipartiteResult.length);
		
		if (forcedMotifsResult != null) {
			Print.println(CGIScope.globalTimer.getElapsedTime() + " adding forcedMotifs: " + Arrays.toString(forcedMotifsResult));
			Print.println(CGIScope.globalTimer.getElapsedTime() + " forcedMotifs scored using: " + scorer.getClass().getSimpleName() + ": " + scorer.toString());
			for (Motif motif : forcedMotifsResult) {
				// Only motifs still carrying the default score are scored here.
				if (motif.getScore() == Motif.defaultScoreData.score)
					motif.setScore(scorer.calculateScore(motif), scorer.getClass().getSimpleName());
			}
			// Add the forcedMotifs to the front of the mergedResult motifs.
			Motif[] mergedPlusRequiredMotifs = new Motif[mergedResult.length + forcedMotifsResult.length];
			System.arraycopy(forcedMotifsResult, 0, mergedPlusRequiredMotifs, 0, forcedMotifsResult.length);
			System.arraycopy(mergedResult, 0, mergedPlusRequiredMotifs, forcedMotifsResult.length, mergedResult.length);
			mergedResult = mergedPlusRequiredMotifs;
		}		
		
		// Record how many additional genes each motif occurs in and whether
		// the motif increases/decreases the group motif's score.
		if (findExtraGenes) {
			Print.println(CGIScope.globalTimer.getElapsedTime() + " About to call createMotifListAndGeneListSummary()");
			createMotifListAndGeneListSummary(mergedResult);
		}

		// Stored last; the output methods read these keys.
		results = new Hashtable<>();
		results.put("BEAM", beamResult);
		results.put("PRISM", ambResult);
		results.put("SPACER", bipartiteResult);
		results.put("SCOPE", mergedResult);

		Print.println(CGIScope.globalTimer.getElapsedTime() + " Finished runBeamPlus()");
		
		return mergedResult;
	}

	/**
	 * Replaces, in this same array, each motif whose PWM consensus differs from it. The array is
	 * returned as well. The replacement is rescored and its scorer info gets the suffix
	 * "_forcedToMatchPWM".
	 */
	private Motif[] runMotifToConsensusSequenceFilter(Motif[] mergedResult) {
		for (int motifIndex = 0; motifIndex < mergedResult.length; motifIndex++) {
			Motif m = mergedResult[motifIndex];
			PWM pwm = new PWM(m, scorer.getMotifFinder());
			Motif newMotif = new Motif(pwm.getSequence(m.getAlphabet()), m.useRevComp(), m.getAlphabet());
			if (!m.equals(newMotif)) {
				// This motif will naturally be revcomped if m took its
				// useRevComp as true.
				newMotif.setAlgorithm(m.getAlgorithm());
				double newScore = scorer.calculateScore(newMotif);
				newMotif.setScore(newScore, m.getScorerInfo() + "_forcedToMatchPWM");
				Print.println(CGIScope.globalTimer.getElapsedTime() + " Replacing too general motif '" + m + "' with count " + scorer.getMotifFinder().count(m) + " with algorithm " + m.getAlgorithm()
						+ " to one matching the PWM: '" + newMotif + "' with count " + scorer.getMotifFinder().count(newMotif) + " ScorerInfo: " + newMotif.getScorerInfo());
				mergedResult[motifIndex] = newMotif;
			}
		}
		return mergedResult;
	}

	/**
	 * Saves the filter results; does nothing since this goes over the
	 * http stream instead.
	 *
	 * @param motifs the filtered results
	 * @throws IOException if a file can't be saved
	 */
	@Override
	public void saveFilterResults(Motif[] motifs, String section, Stopwatch timer)
		throws IOException
	{
		// Do nothing; this should go over the HTTP stream
	}

	/**
	 * Saves the properties; does nothing since this goes over the
	 * http stream instead.
	 */
	@Override
	public void saveProperties() throws IOException
	{
		// Do nothing; this should go over the HTTP stream
	}

	/**
	 * Saves the given motif-based data; does nothing since this goes
	 * over the http stream instead.
	 *
	 * @param motifs the motifs objects
	 * @throws IOException if a file can't be saved
	 */
	@Override
	public void saveResults(Motif[] motifs, String id,  Stopwatch timer, MotifComparator comp)
		throws IOException
	{
		// Do nothing; this should go over the HTTP stream
	}

	/**
	 * Saves special forms of motifs; does nothing since this goes over the
	 * http stream instead.
	 */
	@Override
	public void saveSpecialStats(Motif[] motifs, Stopwatch timer)
	{
		// Do nothing; this should go over the HTTP stream

	}

	/**
	 * Escapes the characters that are not allowed verbatim in XML attribute
	 * values.
	 */
	private static String escapeXML(String text) {
		if (text == null)
			return null;
		// '&' must be replaced first; otherwise the '&' of the entities added afterwards would be
		// escaped again. Null passes through unchanged.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void writeXMLGene(PrintWriter p, String geneName, int length, int indent)
	{
		writeXMLIndent(p, indent);
		// Subtracts the separator position that is included in length.
		p.println("<gene name=\"" + escapeXML(geneName) + "\" length=\"" + (length - 1) + "\"/>");
	}

	private void writeXMLGenes(PrintWriter p, String[] geneNames, int[] groupLength, int indent)
	{
		writeXMLIndent(p, indent);
		p.println("<genes>");
		for (int i = 0; i < geneNames.length; i++)
			writeXMLGene(p, geneNames[i], groupLength[i], indent + 1);
		writeXMLIndent(p, indent);
		p.println("</genes>");
	}

	private void writeXMLHeader(PrintWriter p, int indent)
	{
		writeXMLIndent(p, indent);
		p.println("<?xml version=\"1.0\"?>");
	}

	private void writeXMLIndent(PrintWriter p, int indent)
	{
		// Two spaces per indent level.
		for (int i = indent * 2; i > 0; i--)
			p.write(' ');
	}

	private void writeXMLMotif(PrintWriter p, Motif m, int indent)
	{
		writeXMLIndent(p, indent);
		p.print("<motif");

		p.print(" sequence=\"");
		// The sequence is oriented to the strand of the first instance.
		p.print(reorientedMotifSequence(m));
		p.print('"');

		p.print(" revcomp=\"");
		p.print(m.useRevComp());
		p.print('"');

		p.print(" sigvalue=\"");
		p.print(m.getScore());
		p.print('"');

		p.print(" scorerInfo=\"");
		p.print(m.getScorerInfo());
		p.print('"');

		// The algorithm attribute is written only when one is set.
		if (m.getAlgorithm() != null) {

			p.print(" algorithm=\"");
			p.print(m.getAlgorithm());
			p.print('"');
		}

		p.println('>');

		MotifInstance[] instances = getMotifInstances(m);
		String[] instSeqs = new String[instances.length];
		for (int i = 0; i < instSeqs.length; i++)
			instSeqs[i] = instances[i].getSequence();

		writeXMLMotifInstances(p, instances, indent + 1);
		writeXMLMotifPWM(p, new PWM(instSeqs), indent + 1);

		if (motifGeneSummaries != null) {
			MotifGeneListSummary motifGeneListSummary = motifGeneSummaries.get(m);
			if (motifGeneListSummary != null)
				writeXMLMotifGeneListSummary(p, motifGeneListSummary, indent + 1);
		}

		writeXMLIndent(p, indent);
		p.println("</motif>");
	}

	private void writeXMLMotifGeneListSummary(PrintWriter p, MotifGeneListSummary motifGeneListSummary, int indent) {
		writeXMLIndent(p, indent);
		p.print("<motifGeneListSummary");
		SortedSet<MotifGeneSummary> goodGenes = motifGeneListSummary.getGoodGenes(); 
		p.print(" numGenesWithMotifWhichImproveScore=\"" + goodGenes.size() + "\"");
		SortedSet<MotifGeneSummary> okayGenes = motifGeneListSummary.getOkayGenes(); 
		p.print(" numGenesWithMotifWhichDoNotImproveScore=\"" + okayGenes.size() + "\"");
		p.print(" numGenesWithoutMotif=\"" + motifGeneListSummary.genesWithoutMotif + "\"");

		p.println('>');
		
		writeXMLMotifGeneSummaries(p, goodGenes, GENES_WITH_MOTIF_WHICH_IMPROVE_SCORE, indent + 1);
		writeXMLMotifGeneSummaries(p, okayGenes, GENES_WITH_MOTIF_WHICH_DO_NOT_IMPROVE_SCORE, indent + 1);

		writeXMLIndent(p, indent);
		p.println("</motifGeneListSummary>");
	}

	private void writeXMLMotifGeneSummaries(PrintWriter p, SortedSet<MotifGeneSummary> geneSummariesSet, String listType, int indent) {
		writeXMLIndent(p, indent);
		p.print("<motifGeneSummaries");
		p.print(" type=\"");
		p.print(listType);
		p.print('"');
		p.println('>');

		for (MotifGeneSummary motifGeneSummary : geneSummariesSet)
			writeXMLMotifGeneSummary(p, motifGeneSummary, indent + 1);

		writeXMLIndent(p, indent);
		p.println("</motifGeneSummaries>");
	}

	private void writeXMLMotifGeneSummary(PrintWriter p, MotifGeneSummary motifGeneSummary, int indent) {
		writeXMLIndent(p, indent);
		p.println("<motifGeneSummary geneID=\"" + motifGeneSummary.getGeneID() + "\" geneName=\"" + geneNumberSynonymsMap.get(Integer.valueOf(motifGeneSummary.getGeneID())).get(0) + "\" motifCount=\"" + motifGeneSummary.getMotifCount() + "\" scoreDelta=\"" + motifGeneSummary.getScoreDelta() + "\" bayesProb=\"" + motifGeneSummary.getBayesProbability() + "\"/>");
	}

	private void writeXMLMotifInstance(PrintWriter p, MotifInstance m, int indent)
	{
		writeXMLIndent(p, indent);

		p.print("<instance");

		p.print(" sequence=\"");
		p.print(m.getSequence());
		p.print('"');

		p.print(" strand=\"");
		p.print(m.getStrand());
		p.print('"');

		Matcher match = patLocation.matcher(m.getLocation());

		// For "-120 to -113", begin is -120 and end is -113. Other formats get begin and end 0,
		// with the raw text in a location attribute.
		if (match.matches()) {
			p.print(" begin=\"");
			p.print(match.group(1));
			p.print('"');

			p.print(" end=\"");
			p.print(match.group(2));
			p.print('"');
		} else {
			p.print(" begin=\"0\" end=\"0\" location=\"");
			p.print(m.getLocation());
			p.print('"');
		}

		p.print(" gene=\"");
		p.print(escapeXML(m.getGeneName()));
		p.print('"');

		p.println("/>");
	}

	private void writeXMLMotifInstances(PrintWriter p, MotifInstance[] m, int indent)
	{
		writeXMLIndent(p, indent);
		p.println("<instances>");
		for (int i = 0; i < m.length; i++)
			writeXMLMotifInstance(p, m[i], indent + 1);
		writeXMLIndent(p, indent);
		p.println("</instances>");
	}

	private void writeXMLMotifPWM(PrintWriter p, PWM pwm, int indent)
	{
		writeXMLIndent(p, indent);
		p.println("<pwm>");
		for (int base = 0; base < PWM.BASE_KEY.length; base++)
		{
			writeXMLIndent(p, indent + 1);
			p.print("<base");
			p.print(" name=\"");
			p.print(PWM.BASE_KEY[base]);
			p.print('"');
			p.println('>');
			for (int pos = 0; pos < pwm.length(); pos++)
			{
				writeXMLIndent(p, indent + 2);
				p.print("<weight>");
				p.print(pwm.getCount(base, pos));
				p.println("</weight>");
			}
			writeXMLIndent(p, indent + 1);
			p.println("</base>");
		}
		writeXMLIndent(p, indent);
		p.println("</pwm>");
	}

	private void writeXMLMotifs(PrintWriter p, Motif[] m, int indent)
	{
		writeXMLIndent(p, indent);
		p.println("<motifs>");
		for (int i = 0; i < m.length; i++)
			writeXMLMotif(p, m[i], indent + 1);
		writeXMLIndent(p, indent);
		p.println("</motifs>");
	}

	/**
	 * Writes out the configuration properties <i>with defaults</i>,
	 * sorted in alphabetical order.
	 */
	private void writeXMLProperties(PrintWriter p, int indent)
	{
		// Properties
		Set<Object> propNames = new java.util.TreeSet<>();
		// Union of explicitly set and default keys, sorted by the TreeSet. Properties that are
		// only defaults are marked isdefault.
		propNames.addAll(properties.keySet());
		propNames.addAll(UberProperties.DEFAULT_PROPERTIES.keySet());
		writeXMLIndent(p, indent);
		p.println("<properties>");
		String name, value;
		boolean dft;

		for (Iterator<Object> i = propNames.iterator(); i.hasNext();)
		{
			name = i.next().toString();
			value = properties.getProperty(name);
			dft = !properties.keySet().contains(name);
			writeXMLProperty(p, name, value, dft, indent + 1);
		}
		writeXMLIndent(p, indent);
		p.println("</properties>");
	}

	private void writeXMLProperty(PrintWriter p, String name, String value, boolean dft, int indent)
	{
		writeXMLIndent(p, indent);
		p.print("<property name=\"");
		p.print(escapeXML(name));
		p.print("\" value=\"");
		p.print(escapeXML(value));
		if (dft)
		{
			p.print("\" isdefault=\"");
			p.print(dft);
		}
		p.println("\"/>");
	}
	
	/**
	 * Per-motif tally of the genes outside the group: genes without the motif, genes with it that
	 * raise the group score, and genes with it that do not.
	 */
	private class MotifGeneListSummary {
		private int genesWithoutMotif = 0;
		private final SortedSet<MotifGeneSummary> goodGenes = new TreeSet<>();
		private final GroupScorer groupScorer;
		/**
		 * Baseline count and score of the motif over the group plus the blank gene.
		 */
		private final int modifiedMFWithBlank_count;
		private final double modifiedMFWithBlank_score;

		private final Motif motif;
		private final SortedSet<MotifGeneSummary> okayGenes = new TreeSet<>();
		private final boolean output = false;
		boolean madeGoodGeneBayesDeltaSig = false;
		
		public MotifGeneListSummary(Motif pMotif, MotifFinder modifiedGroupMFWithBlank, GroupScorer pGroupScorer) {
			motif = pMotif;
			groupScorer = pGroupScorer;
			// This repoints the shared group scorer at the baseline composite, and evaluateGene
			// repoints it again for each gene. The caller must therefore restore the original
			// MotifFinder when it is done.
			groupScorer.setMotifFinder(modifiedGroupMFWithBlank);
			modifiedMFWithBlank_count = modifiedGroupMFWithBlank.count(motif);
			modifiedMFWithBlank_score = groupScorer.calculateScore(motif);
		}

		/**
		 * @param geneID the gene in the MotifFinder we are considering.
		 * @param modifiedGroupMFWithGene Note that this MotifFinder has 
		 * all the original groupMF's genes plus the geneID as one of its
		 * genes.
		 * 
		 * Returns true if the motif was found in the gene.
		 */
		public boolean evaluateGene(Integer geneID, MotifFinder modifiedGroupMFWithGene) {
			boolean geneContainsMotif = false;
			groupScorer.setMotifFinder(modifiedGroupMFWithGene);
			int modifiedGroupMF_count = modifiedGroupMFWithGene.count(motif);
			// An unchanged count means the candidate gene added no hits, so it goes into the
			// without-motif tally. Only a strictly higher score makes a gene "good"; an equal or
			// lower score makes it "okay". The stored count and score are the deltas against the
			// blank baseline.
			if (modifiedGroupMF_count == this.modifiedMFWithBlank_count) {
				genesWithoutMotif++;
			} else {
				geneContainsMotif = true;
				double modifiedGroupMF_score = groupScorer.calculateScore(motif);
				MotifGeneSummary geneMotifSummary = new MotifGeneSummary(geneID, modifiedGroupMF_count - modifiedMFWithBlank_count, modifiedGroupMF_score - modifiedMFWithBlank_score);
				if (modifiedGroupMF_score > modifiedMFWithBlank_score) {
					goodGenes.add(geneMotifSummary);
				} else {
					okayGenes.add(geneMotifSummary);
				}
			}
			return geneContainsMotif;
		}
		
		public int getGenesWithoutMotifCount() {
			return genesWithoutMotif;
		}

		public SortedSet<MotifGeneSummary> getGoodGenes() {
			// The Bayes probabilities are computed once, on the first call, from the counts at
			// that moment. Genes evaluated after the first call would keep a NaN probability, so
			// call this only after every gene has been evaluated.
			if (!madeGoodGeneBayesDeltaSig) {
				madeGoodGeneBayesDeltaSig = true;
				if (goodGenes.size() > 0) {
					double goodGenesDeltaSigMedian = getGoodGenesDeltaSigMedian();
					for (MotifGeneSummary goodGene : goodGenes) {
						BayesDeltaSig bayesDeltaSig = new BayesDeltaSig(motif, goodGene.getMotifCount(), goodGene.getScoreDelta(), goodGenesDeltaSigMedian, getGoodGenesCount(), getOkayGenesCount(), getGenesWithoutMotifCount());
						goodGene.setBayesDeltaSig(bayesDeltaSig.calcProb());
					}
				}
			}
			return goodGenes;
		}
					
		public int getGoodGenesCount() {
			return goodGenes.size();
		}

		private double getGoodGenesDeltaSigMedian() {
			double deltaSigMedianOfGoodGenes = 0.0;
			// goodGenes iterates in descending scoreDelta order. For deltas 9, 7, 5, 1, middle is
			// 1.5, so indices 1 and 2 give (7 + 5) / 2 = 6. For an odd size both indices coincide,
			// and half of the single middle delta is added twice. An empty set yields 0.0.
			double middle = (goodGenes.size() - 1) / 2.0;
			int firstMiddleIndex = (int)Math.floor(middle);
			int secondMiddleIndex = (int)Math.ceil(middle);
			int currentIndex = 0;
			for (MotifGeneSummary geneSummary : goodGenes) {
				if (currentIndex == firstMiddleIndex)
					deltaSigMedianOfGoodGenes += (geneSummary.getScoreDelta() / 2.0);
				if (currentIndex == secondMiddleIndex) {
					deltaSigMedianOfGoodGenes += (geneSummary.getScoreDelta() / 2.0);
					break;
				}
				currentIndex++;
			}
			return deltaSigMedianOfGoodGenes;
		}

		public Motif getMotif() {
			return motif;
		}

		public SortedSet<MotifGeneSummary> getOkayGenes() {
			return okayGenes;
		}
		
		public int getOkayGenesCount() {
			return okayGenes.size();
		}
	}

	/**
	 * A summary of this gene's occurence of a given motif and how it impacts
	 * the significance of that motif. The "this motif" would be contained in
	 * the MotifGeneListSummary object.
	 */
	private static class MotifGeneSummary implements Comparable<MotifGeneSummary> {
		private final int geneID;
		/**
		 * The number of times the motif occurs within the gene with the motif.
		 * Remember that we always are looking at both strands of a motif
		 * search.  So if a motif occurs both in forward and reverse and this
		 * gene, then this could be 2.
		 */
		private final int motifCount;
		/**
		 * The score of the motif in this gene plus the other genes in the
		 * GroupMotifFinder (modifiedGroupMotifFinder) minus the score of
		 * the motif in this GroupMotifFinder (modifiedGroupMotifFinder).
		 * Hopefully this delta will allow us to say that found genes with
		 * motifs improve their significance even more if they have a
		 * larger delta.
		 */
		private final double scoreDelta;
		/**
		 * The calulated probability that this is a good gene, with the
		 * calculation based on how many good genes, okay genes and genes
		 * without the motif exist and what similar genes that were
		 * found to be good genes had for a score delta.
		 */
		private double bayesDeltaSigProbability = Double.NaN; 
				
		public MotifGeneSummary(int geneID, int motifCount, double scoreDelta) {
			this.geneID = geneID;
			this.motifCount = motifCount;
			this.scoreDelta = scoreDelta;
		}

		// Sorted in decreasing order of score delta.
		@Override
		public int compareTo(MotifGeneSummary o) {
			// Orders by descending score delta, then by descending motif count, then by ascending
			// gene ID. The identity hash is the last tie-break, so two summaries with equal fields
			// still stay distinct entries in a TreeSet. equals follows this ordering.
			int compareResult = Double.compare(o.getScoreDelta(), scoreDelta);
			if (compareResult == 0)
				compareResult = o.motifCount - motifCount;
			if (compareResult == 0)
				compareResult = geneID - o.geneID;
			  if (compareResult == 0)
					compareResult = this.hashCode() - o.hashCode();
			return compareResult;
		}

		@Override
		public boolean equals(Object o) {
			boolean isEqual = false;
			if (o instanceof MotifGeneSummary) {
				int compareResult = this.compareTo((MotifGeneSummary)o);
				isEqual = (compareResult == 0);
			}
			return isEqual;
		}

		public double getBayesProbability() {
			return bayesDeltaSigProbability;
		}
		public int getGeneID() {
			return geneID;
		}

		public int getMotifCount() {
			return motifCount;
		}
		public double getScoreDelta() {
			return scoreDelta;
		}
		public void setBayesDeltaSig(double pBayesDeltaSigProbability) {
			bayesDeltaSigProbability = pBayesDeltaSigProbability;
		}
		@Override
		public String toString() {
			String result = "GeneID: " + geneID + ", count: " + motifCount + ", score: " + String.format("%.2f", scoreDelta);
			if (!Double.isNaN(bayesDeltaSigProbability))
				result += " bayes prob.: " + String.format("%.4f", bayesDeltaSigProbability);
			return result;
		}
	}
}
