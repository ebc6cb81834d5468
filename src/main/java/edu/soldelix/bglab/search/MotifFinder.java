package edu.soldelix.bglab.search;

import edu.soldelix.bglab.beam.CGIScope;
import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.motif.MotifUtils;
import edu.soldelix.bglab.util.MoreArrays;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.SoftValueHashMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds motif hit positions in a sequence of genes, each closed by '$'. Hit lists are cached in
 * static maps shared by all instances and chosen by seqID.
 */
public abstract class MotifFinder implements Cloneable, Serializable {
	public final static int BIPARTITE_INIT_CACHE_SIZE = 20000;

	// BIPARTITE_INIT_LEN is the length of the patterns primed into the countCache
	// by initializeBipartiteCaches.
	public final static int BIPARTITE_INIT_LEN = 6;

	// BIPARTITE_INIT_N_COUNT_MIN/_MAX are the min & max gap sizes of the patterns
	// primed into the countCache by initializeBipartiteCaches.
	public final static int BIPARTITE_INIT_N_COUNT_MAX = 11;
	public final static int BIPARTITE_INIT_N_COUNT_MIN = 6;

	/**
	 * Splits a stripped motif into start (group 1), a run of four or more n's, and end (group 2).
	 * Each side needs at least two characters, so the motif needs at least eight. Group 1 is the
	 * shortest prefix that works. Backtracking can put an n at the front of group 2: "acnnnnng"
	 * splits into "ac" and "ng".
	 */
	private static final Pattern bipartiteMotifPattern = Pattern.compile("^(.{2,}?)n{4,}(.{2,})$");

	// set to true to cross-check regex search results against the suffix array
	public static boolean checkMotifFinderResults = false;

	private static long cumulativeDeltaHybridSearchMinusSimpleFind = 0;

	// default maximum hashable pattern length used by turnOnCaching
	protected final static int DEFAULT_MAX_HASH_LENGTH = 17;

	private static boolean doingFindBipartiteHitsComparisonTiming = false;

	public static boolean doPersisting = true;

	public final static String ExtraGeneMotifFinderIdentifier = "_extraGeneMotifFinder";
	public static transient FindResultsSoftValueHashMap extraGeneSoftCache = new FindResultsSoftValueHashMap();

	// wildcard optimization cutoff meaning no optimization
	public final static int NO_WILDCARD_OPTIMIZATION = 0;

	// a pattern to match against a sequence that does not contain a gene break
	// character
	private static final Pattern partOfGene = Pattern.compile("^[^_$]+$");

	static Random rand = new Random();

	// to avoid warnings
	static final long serialVersionUID = -1L;

	public final static String TemporaryMotifFinderIdentifier = "_temporaryMotifFinder";
	// geneLength value marking genes of unequal lengths
	public final static int UNEQUAL_GENE_LENGTHS = 0;

	// Constants to control when to use regex instead of suffix array for matching
	private static final long regexSearchCounterReportInterval = 250;
	private static long regexSearchCounter = 0;
	private static int regexSearchThreshold;

	static {
		// Without this property the threshold is -1, which turns the regex path off.
		if (CGIScope.properties.containsKey("regexSearchThreshold")) {
			regexSearchThreshold = CGIScope.properties.getIntProperty("regexSearchThreshold");
		} else
			regexSearchThreshold = -1;
	}

	private static void addHitsUsingBestMethod(Collection<Integer> hitsList, MotifFinder pMotifFinder, Motif motif,
			Matcher bipartiteMatcher) {

		// Sequences longer than 26000 characters look up only the rarer end and verify each
		// candidate with a regex. Shorter ones look up both ends and intersect the two sets of
		// starts.
		if (pMotifFinder.sequence.length() > 26000)
			addHitsUsingOneEndAndRegex(hitsList, pMotifFinder, motif, bipartiteMatcher);
		else
			addHitsUsingBothEnds(hitsList, pMotifFinder, motif, bipartiteMatcher);
	}

	private static void addHitsUsingBothEnds(Collection<Integer> hitsList, MotifFinder pMotifFinder, Motif motif,
			Matcher bipartiteMatcher) {

		// parse Motif into its bipartite components
		String entireMotifPattern = bipartiteMatcher.group(0);
		int overallPatternLength = entireMotifPattern.length();

		String startPattern = bipartiteMatcher.group(1);
		String endPattern = bipartiteMatcher.group(2);

		// determine the front or end is more rare and therefore should be used as the
		// 'seed' for superimposing the other end
		double startProbability = Motif.probabilityOf(startPattern, motif.getAlphabet());
		double endProbability = Motif.probabilityOf(endPattern, motif.getAlphabet());

		String partialMotifPattern, partialMotifPattern1, partialMotifPattern2;
		partialMotifPattern = null;
		partialMotifPattern1 = null;
		partialMotifPattern2 = null;

		// The end with the lower probability should have fewer hits, so it seeds the candidate
		// starts. On a tie the start seeds.
		boolean startIsPattern1 = startProbability <= endProbability;
		int pattern1Start, pattern2Start;
		if (startIsPattern1) {
			pattern1Start = 0;
			pattern2Start = bipartiteMatcher.start(2);

			partialMotifPattern1 = startPattern;
			partialMotifPattern2 = endPattern;
		} else {
			pattern1Start = bipartiteMatcher.start(2);
			pattern2Start = 0;

			partialMotifPattern1 = endPattern;
			partialMotifPattern2 = startPattern;
		}

		// first look up the partialMotifPattern1
		partialMotifPattern = partialMotifPattern1;
		Motif patternMotif = new Motif(partialMotifPattern, false, motif.getAlphabet());
		// Sub-lookups go back through getFindResults. Each end is cached under its own key, and an
		// end that still holds a long n run is split again.
		FindResults patternMotifFindResults = MotifFinder.getFindResults(pMotifFinder, patternMotif);
		int numMatchesForPattern1 = patternMotifFindResults.size();
		int numMatchesForPattern2 = 0;

		int numNewHits = 0;

		// guard against crashes or nothing to be gained due to no matches of one of the
		// patterns
		if (numMatchesForPattern1 > 0) {

			// create internal collection of new hits that are offset from current strand
			int offsetFromStartForPattern1;
			Iterator<Integer> patternMotifFindResultsIterator = patternMotifFindResults.iterator(pMotifFinder);
			offsetFromStartForPattern1 = pattern1Start;
			SortedSet<Integer> oneEndHits = new TreeSet<Integer>();
			while (patternMotifFindResultsIterator.hasNext()) {
				int hitPos = patternMotifFindResultsIterator.next();
				// Worked example: for "acnnnngt" (length 8, end at offset 6), an end hit at 106
				// gives the candidate region [100, 108).
				int beginRegion = hitPos - offsetFromStartForPattern1;
				int endRegion = beginRegion + overallPatternLength;

				// only add if there is space for a complete split Motif accommodating all
				// intervening n's
				if (beginRegion >= 0 && endRegion <= pMotifFinder.getSequence().length())
					oneEndHits.add(beginRegion);
			}

			// then look up the partialMotifPattern2
			partialMotifPattern = partialMotifPattern2;
			patternMotif = new Motif(partialMotifPattern, false, motif.getAlphabet());
			patternMotifFindResults = MotifFinder.getFindResults(pMotifFinder, patternMotif);

			numMatchesForPattern2 = patternMotifFindResults.size();

			int offsetFromStartForPattern2 = pattern2Start;
			patternMotifFindResultsIterator = patternMotifFindResults.iterator(pMotifFinder);
			while (patternMotifFindResultsIterator.hasNext()) {
				int hitPos = patternMotifFindResultsIterator.next();
				int beginRegion = hitPos - offsetFromStartForPattern2;
				int endRegion = beginRegion + overallPatternLength;
				// A start is kept only when hits of both ends imply the same motif start.
				if (oneEndHits.contains(beginRegion)) {
					// The gap between the two ends is never compared with anything. This check
					// keeps a hit only when the whole region lies inside one gene, with no '_' or
					// '$' in it. Matcher regions use anchoring bounds by default, so ^ and $ match
					// at the region edges here.
					Matcher partOfGeneMatcher = partOfGene.matcher(pMotifFinder.sequence);
					partOfGeneMatcher.region(beginRegion, endRegion);
					if (partOfGeneMatcher.matches()) {
						hitsList.add(beginRegion);
						numNewHits++;
					}

					oneEndHits.remove(beginRegion);
				}
			}

			if (doingFindBipartiteHitsComparisonTiming) {
				String middlePattern = entireMotifPattern.substring(startPattern.length(),
						overallPatternLength - endPattern.length());
				System.out.println("addHitsUsingBothEnds: " + startPattern + "("
						+ ((startIsPattern1 ? numMatchesForPattern1 : numMatchesForPattern2)) + ") " + middlePattern
						+ " + " + endPattern + "("
						+ ((startIsPattern1 ? numMatchesForPattern2 : numMatchesForPattern1)) + ") " + startIsPattern1
						+ " new hits: " + numNewHits);
			}

		}
	}

	private static void addHitsUsingOneEndAndRegex(Collection<Integer> hitsList, MotifFinder pMotifFinder, Motif motif,
			Matcher bipartiteMatcher) {

		// parse Motif into its bipartite components
		String entireMotifPattern = bipartiteMatcher.group(0);
		int overallPatternLength = entireMotifPattern.length();

		String startPattern = bipartiteMatcher.group(1);
		String endPattern = bipartiteMatcher.group(2);

		// determine the front or end is more rare and therefore should be used as the
		// 'seed' for superimposing the other end
		double startProbability = Motif.probabilityOf(startPattern, motif.getAlphabet());
		double endProbability = Motif.probabilityOf(endPattern, motif.getAlphabet());

		String partialMotifPattern = null;

		boolean startIsPattern1 = startProbability <= endProbability;
		int pattern1Start;

		if (startIsPattern1) {
			pattern1Start = 0;

			partialMotifPattern = startPattern;
		} else {
			pattern1Start = bipartiteMatcher.start(2);

			partialMotifPattern = endPattern;
		}

		// first look up the partialMotifPattern
		int offsetFromStart = pattern1Start;
		int numNewHits = 0;
		Motif patternMotif = new Motif(partialMotifPattern, false, motif.getAlphabet());
		FindResults patternMotifFindResults = MotifFinder.getFindResults(pMotifFinder, patternMotif);
		int numMatchesForPattern1 = patternMotifFindResults.size();

		// guard against crashes or nothing to be gained due to no matches of one of the
		// patterns
		if (numMatchesForPattern1 > 0) {

			// create internal collection of new hits that are offset from current strand
			Iterator<Integer> patternMotifFindResultsIterator = patternMotifFindResults.iterator(pMotifFinder);

			// Then do a regex match on the full pattern to verify which of these hits are
			// to be kept.
			// do regex matching for wildcard search on the *entire* motif
			Matcher matcher = Motif.sequenceRegExPatternOf(entireMotifPattern, motif.getAlphabet())
					.matcher(pMotifFinder.getSequence());
			while (patternMotifFindResultsIterator.hasNext()) {
				int hitPos = patternMotifFindResultsIterator.next();
				int beginRegion = hitPos - offsetFromStart;
				int endRegion = beginRegion + overallPatternLength;

				// only add if there is space for a complete split Motif accommodating all
				// intervening n's
				if (beginRegion >= 0 && endRegion <= pMotifFinder.getSequence().length()) {
					// region() plus matches() requires the whole motif to fill exactly
					// [beginRegion, endRegion), not just occur inside it.
					matcher.region(beginRegion, endRegion);
					if (matcher.matches()) {
						hitsList.add(beginRegion);
						numNewHits++;
					}
				}
			}

		}

		if (doingFindBipartiteHitsComparisonTiming) {
			String middlePattern = entireMotifPattern.substring(startPattern.length(),
					overallPatternLength - endPattern.length());
			System.out.println("addHitsUsingOneEndAndRegex: " + startPattern + "("
					+ ((startIsPattern1 ? numMatchesForPattern1 : "?")) + ") " + middlePattern + " + " + endPattern
					+ "(" + ((startIsPattern1 ? "?" : numMatchesForPattern1)) + ") " + startIsPattern1 + " new hits: "
					+ numNewHits);
		}
	}

	private static void addHitsUsingRegex(Collection<Integer> hitsList, MotifFinder pMotifFinder, Motif motif) {
		Matcher matcher = motif.getRegExSearchPattern().matcher(pMotifFinder.getSequence());

		// Plain find() resumes after the end of the previous match, so overlapping occurrences are
		// skipped. Otherwise the search restarts one past each hit start, so overlaps are
		// reported. For "aa" in "aaaa" this gives 0, 2 in the first case and 0, 1, 2 in the
		// second.
		if (pMotifFinder.discardOverlaps)
			while (matcher.find()) {
				hitsList.add(matcher.start());
			}
		else {
			int startPos;
			int hitPos;
			int sequenceLength = pMotifFinder.getSequence().length();
			// find(int) resets the matcher before searching from startPos.
			for (startPos = 0; startPos < sequenceLength && matcher.find(startPos); startPos = hitPos + 1) {
				hitPos = matcher.start();
				hitsList.add(hitPos);
			}

		}
	}

	public static FindResults createFindResults(MotifFinder pMotifFinder, Motif motif, Matcher forwardBipartiteMatcher,
			boolean useRegexForNonBipartiteSearches) {
		// Only SuffixArrayMotifFinder is accepted, because the non-regex path and the cross-check
		// cast to it.
		if (!(pMotifFinder instanceof SuffixArrayMotifFinder))
			throw new IllegalArgumentException(
					"MotifFinder.createFindResults passed a MotifFinder of class: "
							+ pMotifFinder.getClass().getSimpleName());

		FindResults findResults = EmptyFindResults.SINGLETON;

		// matches() runs again on this matcher. It also sets the groups and start offsets that the
		// addHits methods read, so a replacement matcher must have matches() called on it before
		// being passed down.
		if (forwardBipartiteMatcher.matches()) {
			long startTime = System.nanoTime();
			// Both strands feed one TreeSet, so hits come out ascending and a position found on
			// both strands is kept once.
			SortedSet<Integer> hitsList = new TreeSet<Integer>();

			// add hits from forward strand
			addHitsUsingBestMethod(hitsList, pMotifFinder, motif, forwardBipartiteMatcher);

			// add hits from reverse (complement) strand to the same internal
			// collection, if appropriate
			if (motif.useRevComp()) {
				String reverseStrippedSequence = motif.getStrippedRevCompSequence();
				Matcher reverseBipartiteMatcher = bipartiteMotifPattern.matcher(reverseStrippedSequence);
				// The reverse complement of a bipartite motif must split the same way; if it does
				// not, the search stops with an exception.
				if (!reverseBipartiteMatcher.matches())
					throw new RuntimeException("Something is wrong!");
				addHitsUsingBestMethod(hitsList, pMotifFinder, motif, reverseBipartiteMatcher);
			}

			if (hitsList.size() > 0) {
				// copy sorted hits
				int[] hits = new int[hitsList.size()];
				int copyPos = 0;
				for (Integer integer : hitsList) {
					int hitPos = integer;
					hits[copyPos++] = hitPos;
				}
				findResults = new UncompressedFindResults(hits, motif, pMotifFinder.discardOverlaps);
			} else
				findResults = EmptyFindResults.SINGLETON;

			if (doingFindBipartiteHitsComparisonTiming) {
				long addHitsUsingBestMethod = System.nanoTime() - startTime;

				startTime = System.nanoTime();
				// Simplest method of all for comparison. This will be slow if there are a lot
				// of hits and it is probably using lots of memory.
				int[] hits = pMotifFinder.wildcardFind(motif);
				long addHitsUsingSimpleFind = System.nanoTime() - startTime;
				// When the timing comparison runs, the wildcardFind result replaces the hybrid
				// result and is the one returned.
				if (hits.length > 0)
					findResults = new UncompressedFindResults(hits, motif, pMotifFinder.discardOverlaps);
				else
					findResults = EmptyFindResults.SINGLETON;

				long deltaHybridSearchMinusSimpleFind = addHitsUsingBestMethod - addHitsUsingSimpleFind;
				cumulativeDeltaHybridSearchMinusSimpleFind += deltaHybridSearchMinusSimpleFind;
				System.out.println(motif + " " + pMotifFinder.seqID
						+ " Time comparison for bipartite search methods: delta: " + deltaHybridSearchMinusSimpleFind
						+ " cumulative: " + cumulativeDeltaHybridSearchMinusSimpleFind);
			}
		} else if (useRegexForNonBipartiteSearches) {
			
			findResults = createFindResultsUsingRegex(pMotifFinder, motif);

			regexSearchCounter += 1;
			// A progress line is printed every 250 regex searches.
			if (regexSearchCounter % regexSearchCounterReportInterval == 0) {
				System.out.println(CGIScope.globalTimer.getElapsedTime() + " Finished regex search #"
						+ regexSearchCounter + ". Searched for motif: " + motif.getFlaggedSequence()
						+ " and found: " + findResults.size() + " results.");
			}

			if (checkMotifFinderResults) {
				boolean isEqual = true;
				// The cross-check is diagnostic only. The regex result is always what gets
				// returned, and matching results print a single dot.
				FindResults checkResults = ((SuffixArrayMotifFinder) pMotifFinder).createFindResults(motif);

				if (findResults.size() != checkResults.size()) {
					System.err.println("regex find size (" + findResults.size()
							+ ") != suffixArray find size (" + checkResults.size() + ")!");
					isEqual = false;
				}
				else {
					// The two results may list hits in different orders, so both are sorted before
					// comparing position by position.
					SortedSet<Integer> sortedRegex = new TreeSet<>();
					SortedSet<Integer> sortedSuffixArray = new TreeSet<>();

					Iterator<Integer> regexIterator = findResults.iterator(pMotifFinder);
					Iterator<Integer> suffixArrayIterator = checkResults.iterator(pMotifFinder);
					while (regexIterator.hasNext()) {
						sortedRegex.add(regexIterator.next());
						sortedSuffixArray.add(suffixArrayIterator.next());
					}

					regexIterator = sortedRegex.iterator();
					suffixArrayIterator = sortedSuffixArray.iterator();
					while (regexIterator.hasNext()) {
						int regexHitPos = regexIterator.next();
						int suffixArrayHitPos = suffixArrayIterator.next();
						if (regexHitPos != suffixArrayHitPos) {
							System.err.println("regexHitPos (" + regexHitPos
									+ ") != suffixArrayHitPos (" + suffixArrayHitPos + ")!");
							isEqual = false;
							break;
						}
					}
				}
				if (isEqual) System.out.print(".");
			}
		} else
			findResults = ((SuffixArrayMotifFinder) pMotifFinder).createFindResults(motif);

		return findResults;
	}

	private static FindResults createFindResultsUsingRegex(MotifFinder pMotifFinder, Motif motif) {
		FindResults findResults;
		SortedSet<Integer> hitsList = new TreeSet<Integer>();

		addHitsUsingRegex(hitsList, pMotifFinder, motif);

		if (hitsList.size() > 0) {
			// copy sorted hits
			int[] hits = new int[hitsList.size()];
			int copyPos = 0;
			for (Integer integer : hitsList) {
				int hitPos = integer;
				hits[copyPos++] = hitPos;
			}
			findResults = new UncompressedFindResults(hits, motif, pMotifFinder.discardOverlaps);
		} else
			findResults = EmptyFindResults.SINGLETON;

		return findResults;
	}

	public static FindResults getFindResults(MotifFinder mf, Motif motif) {
		FindResults findResults = null;

		// The flagged sequence, marked when overlaps are discarded, is the cache key, so motifs
		// with the same flagged sequence share one entry in each cache for each overlap setting.
		String key = motif.getFlaggedSequence() + (mf.discardOverlaps ? "-discardOverlaps" : "");
		boolean useCache = true; // FindCache is enabled
		if (useCache) {
			String strippedSequence = motif.getStrippedSequence();
			Matcher forwardBipartiteMatcher = bipartiteMotifPattern.matcher(strippedSequence);

			// A motif goes to regex search when its expansion count reaches the threshold. Those
			// motifs and bipartite ones are the only ones offered to the permanent database cache.
			boolean useRegexForNonBipartiteSearches = (regexSearchThreshold >= 0)
					&& (motif.expansionCountOf() >= regexSearchThreshold);
			
			boolean usePermanentCache = (forwardBipartiteMatcher.matches() || useRegexForNonBipartiteSearches);

			findResults = MotifFinder.getSoftCachedFindResults(mf, key, usePermanentCache);
			if (findResults == null) {
				findResults = createFindResults(mf, motif, forwardBipartiteMatcher, useRegexForNonBipartiteSearches);
				MotifFinder.softCacheHits(mf, key, findResults, usePermanentCache);
			}
		}

		return findResults;
	}

	private static FindResultsSoftValueHashMap getSoftCache(MotifFinder motifFinder) {
		FindResultsSoftValueHashMap cache;

		// Every finder has a cache of its own, shared with its clones, so finders over different
		// sequences, or over different suffix arrays of one sequence, never share hits.
		synchronized (motifFinder) {
			if (motifFinder.softCache == null)
				motifFinder.softCache = TemporaryMotifFinderIdentifier.equals(motifFinder.seqID)
						|| ExtraGeneMotifFinderIdentifier.equals(motifFinder.seqID) ? new FindResultsSoftValueHashMap()
								: new GenomeSoftValueHashMap(motifFinder);
			cache = motifFinder.softCache;
		}

		return cache;
	}

	private static FindResults getSoftCachedFindResults(MotifFinder motifFinder, String key,
			boolean usePermanentCache) {
		FindResultsSoftValueHashMap cache = getSoftCache(motifFinder);

		FindResults findResults = cache.get(key, usePermanentCache);

		return findResults;
	}

	public static void resetExtraGeneSoftCache() {
		MotifFinder.extraGeneSoftCache.clear();
	}

	private static void softCacheHits(MotifFinder motifFinder, String key, FindResults findResults,
			boolean usePermanentCache) {
		FindResultsSoftValueHashMap cache = getSoftCache(motifFinder);
		cache.put(key, findResults, usePermanentCache);
	}

	private int baseCount = 0;

	/** Cache of find results per motif, made on first use. */
	private transient FindResultsSoftValueHashMap softCache;

	/** Cache of counts per pattern. */
	protected transient HashMap<String, Integer> countCache;

	protected transient boolean discardOverlaps;

	protected int geneLength;

	/**
	 * gene starts is used to look up where a gene starts in the sequence. It looks
	 * like AHHHHH$BHHHHHH$BHHH$ -> 0 7 15
	 */
	protected int[] geneStarts;

	protected transient int maxHashLength;

	protected String seqID;

	protected String sequence;

	protected transient HashMap<String, int[]> simpleFindCache;

	protected transient int wildcardOptimizationCutoff;

	protected MotifFinder() {

	}

	/** @param sequence the string to find motifs in. */
	protected MotifFinder(String sequence, int geneLength) {
		this(null, sequence, geneLength);
	}

	protected MotifFinder(String seqID, String sequence, int geneLength) {
		initialize(seqID, sequence, geneLength);
	}

	protected boolean areOnSameGene(int pos1, int pos2) {
		//Sanity check Positions
		if (pos1 < 0 || pos2 < pos1 || pos2 > sequence.length()-1) {
			String message = "MotifFinder.areOnSameGene(" + pos1 + ", " + pos2
					+ ") called on sequence of length " + sequence.length()
					+ " with " + getGeneCount() + " genes which does not make sense!";
			Print.println(message);
			throw new IllegalArgumentException(message);
		}
		
		int positionDifferences = pos2 - pos1;
		//quick early exit for degenerate case
		boolean sameGene = (positionDifferences == 0);
		if (!sameGene)
			sameGene = ((geneLength == UNEQUAL_GENE_LENGTHS || positionDifferences < geneLength) && (sequence.substring(pos1, pos2).indexOf('$') == -1));
			
		return sameGene;
	}

	@Override
	public Object clone() {
		MotifFinder mf = null;

		try {
			// Shallow copy: sequence, geneStarts and the cache maps are shared with the original.
			mf = (MotifFinder) super.clone();
		} catch (CloneNotSupportedException e) { // impossible
			throw new RuntimeException("MotifFinder.clone() has gone insane.", e);
		}

		return mf;
	}

	private int[] combineHitsToBipartiteHits(int[] sm1, int[] sm2, int sm2Pos) {
		int i1 = 0, i2 = 0;
		// Each first-group hit survives at most once, so sm1.length bounds the output; the array
		// is trimmed to iM at the end.
		int[] matches = new int[sm1.length];
		int iM = 0;

		// Both arrays must be ascending for this merge walk. A second-group hit minus sm2Pos is
		// the motif start it implies. With sm2Pos 9, a hit at 109 pairs with a first-group hit at
		// 100.
		for (; i2 < sm2.length && sm2[i2] - sm2Pos < 0; i2++)
			; // skip matches before motif2 pos
		while (i1 < sm1.length && i2 < sm2.length) {
			int m1Start = sm1[i1];
			int m2Start = sm2[i2] - sm2Pos;
			if (m1Start < m2Start)
				i1++; // progress up motif1 hits
			else if (m1Start > m2Start)
				i2++; // progress up motif2 hits
			else { // aligned hits; keep only if both lie on the same gene
				// Pairs whose span from the motif start to the second-group hit is not on one gene
				// are dropped.
				if (!areOnSameGene(m2Start, sm2[i2])) {
					i1++;
					i2++;
					continue;
				}
				matches[iM] = sm1[i1];
				i1++;
				i2++;
				iM++;
			}
		}

		int[] results = new int[iM];
		System.arraycopy(matches, 0, results, 0, iM);
		return results;
	}

	public int count(Motif m) {
		return findResults(m).size();
	}

	public int count(Motif m, int k) {
		throw new IllegalArgumentException("not implemented");
	}

	public int count(MotifList ml) {
		int sum = 0;
		for (int i = 0; i < ml.size(); i++)
			sum += count(ml.get(i));
		return sum;
	}

	/**
	 * Counts the exact pattern's occurrences.
	 */
	public int count(String pattern) {
		return findResults(pattern).size();
	}

	/**
	 * Counts the number of genes that contain the sequence described by the motif.
	 * 
	 * @param m the motif to count
	 * @return returns the number of genes that contain the sequence described by
	 *         the motif
	 */
	public int countGenes(Motif m) {
		FindResults findResults = findResults(m);
		Set<Integer> uniqueGenes = new HashSet<Integer>();
		Iterator<Integer> findResultsIterator = findResults.iterator(this);
		while (findResultsIterator.hasNext()) {
			int hitPos = findResultsIterator.next();
			// Several hits in one gene count once.
			uniqueGenes.add(getGeneIDOf(hitPos));
		}

		return uniqueGenes.size();
	}

	/**
	 * Creates a new temporary (group) instance.
	 */
	public final MotifFinder createNewInstance(String sequence, int geneLength) {
		return createNewInstance(TemporaryMotifFinderIdentifier, sequence, geneLength);
	}

	public abstract MotifFinder createNewInstance(String seqID, String sequence, int geneLength);

	/**
	 * Not supported; use {@link #findResults(Motif)} instead.
	 */
	public int[] find(Motif m) {
		throw new UnsupportedOperationException("Use FindResults!");
	}

	public int[] find(Motif m, int k) {
		throw new IllegalArgumentException("not implemented");
	}

	public int[] find(MotifList ml) {
		throw new UnsupportedOperationException("Use FindResults!");
	}

	/**
	 * Find all the starting positions of the given string in this finder's sequence.
	 * 
	 * @param sequence the string to construct a list of indices
	 * @return returns an array of indices to the sequence
	 */
	public abstract int[] find(String sequence);

	public FindResults findResults(Motif m) {
		return getFindResults(this, m);
	}

	public FindResults findResults(MotifList motifList) {
		FindResults[] findResults = new FindResults[motifList.size()];
		for (int i = 0; i < findResults.length; i++)
			findResults[i] = findResults(motifList.get(i));
		return new AggregatedFindResults(findResults);
	}

	public abstract FindResults findResults(String sequence);

	public float getAveragePercentageLengthVariation() {
		float averagePercentLengthVariation;
		if (!hasUniformGeneLengths())
			averagePercentLengthVariation = 100;
		else
			// percent variation is calculated by (longest length - average length)/longest
			// length * 100
			averagePercentLengthVariation = (float) (100 - (getAvgGeneLength() * 100 / getInternalGeneLength()));

		return averagePercentLengthVariation;
	}

	public double getAvgGeneLength() {
		// With no genes this is a double division by zero, giving NaN or infinity rather than an
		// exception.
		return getBaseCount() / (double) getGeneCount();
	}

	public int getBaseCount() {
		return baseCount;
	}

	/**
	 * Gets the size of this hashMap.
	 * 
	 * @return returns the size of this hashMap.
	 */
	public int getCountCacheSize() {
		return countCache == null ? 0 : countCache.size();
	}

	public boolean getDiscardOverlaps() {
		return discardOverlaps;
	}

	public int getEndIndexOf(int geneID) {
		int genePosIndex;
		if (sequence == null)
			throw new RuntimeException("getEndIndexOf(geneID=" + geneID + ") called when sequence is NULL!");
		else if (geneStarts == null)
			throw new RuntimeException("getEndIndexOf(geneID=" + geneID + ") called when geneStarts is NULL!");
		else if (geneID < geneStarts.length) // normal index
		{
			if (geneID < 1) // below the 1-based minimum
				throw new RuntimeException("getEndIndexOf(geneID=" + geneID
						+ ") called with geneID less than minimum of 1! geneStarts.length= " + geneStarts.length);
			else
				// the gene ends just before the next gene's start
				genePosIndex = geneStarts[geneID] - 1;
		} else if (geneID == geneStarts.length) // last gene, so return sequence end (-1)
			genePosIndex = sequence.length() - 1;
		else
			throw new RuntimeException("getEndIndexOf(geneID=" + geneID
					+ ") called with geneID greater than number of genes! geneStarts.length= " + geneStarts.length);

		return genePosIndex;
	}

	/**
	 * Gets the size of this hashMap.
	 * 
	 * @return returns the size of this hashMap.
	 */
	public int getFindCacheSize() {
		return simpleFindCache == null ? 0 : simpleFindCache.size();
	}

	public int getGeneCount() {
		return this.geneStarts.length;
	}

	public int getGeneIDOf(int seqIndex) {
		int geneID;

		// geneStarts is used as an index to locate the gene where the motif was found
		int searchResult = Arrays.binarySearch(geneStarts, seqIndex);

		// shift binary search result
		int geneIndex;
		// Worked example: with starts [0, 7, 15], seqIndex 10 gives binarySearch -3, insertion
		// point 2, index 1 and gene ID 2. seqIndex 7 also gives ID 2. A negative index gives ID 0
		// and throws.
		if (searchResult >= 0)
			geneIndex = searchResult;
		else {
			int insertionPoint = (-searchResult - 1);
			geneIndex = insertionPoint - 1;
		}

		// convert to 1-based gene ID
		geneID = geneIndex + 1;

		if ((geneID >= 1) && (geneID <= getGeneCount()))
			return geneID;
		else
			throw new RuntimeException("getGeneIDOf(seqIndex=" + seqIndex + ") returning with geneID=" + geneID
					+ ") which is out of bounds! geneStarts.length= " + geneStarts.length);
	}

	public String getGeneSequence(int geneID) {
		int startIndex = this.geneStarts[geneID - 1];
		int endIndex = getEndIndexOf(geneID);
		// substring stops before endIndex, the separator. With "AHHHHH$BHHHHHH$BHHH$", gene 1 is
		// "AHHHHH" and gene 2 is "BHHHHHH".
		String geneSequence = sequence.substring(startIndex, endIndex);
		return geneSequence;
	}

	public int getInternalGeneLength() {
		return geneLength;
	}

	/**
	 * Takes a sequence index and returns its 0-based offset within its gene.
	 * 
	 * @param seqIndex sequence index.
	 */
	public int getPositionInGene(int seqIndex) {
		int geneID = getGeneIDOf(seqIndex);
		int geneStart = geneStarts[geneID - 1];
		int offsetFromStart = seqIndex - geneStart;
		return offsetFromStart;
	}

	/**
	 * Gets this MotifFinder's sequence.
	 * 
	 * @return returns the sequence.
	 */
	public String getSequence() {
		return sequence;
	}

	public int getSequenceLength() {
		return getSequence().length();
	}

	public int getWildcardOptimizationCutoff() {
		return wildcardOptimizationCutoff;
	}

	public boolean hasUniformGeneLengths() {
		return geneLength != UNEQUAL_GENE_LENGTHS;
	}

	protected final void initialize(String seqID, String sequence, int geneLength) {
		this.seqID = seqID;

		this.sequence = sequence;
		this.geneLength = geneLength;
		this.discardOverlaps = false;
		this.wildcardOptimizationCutoff = NO_WILDCARD_OPTIMIZATION; // start off with no optimization

		// Each gene takes geneLength characters plus one '$'. With geneLength 5, "ACGTA$CCGTA$"
		// has length 12 and starts 0 and 6.
		int bufferLengthPerGene = geneLength + 1;

		if (hasUniformGeneLengths()) {
			if (sequence.length() % bufferLengthPerGene != 0)
				throw new RuntimeException(
						"Sequence length is incorrect since not an even multiple of geneLength. Sequence length="
								+ sequence.length() + " geneLength=" + geneLength + " (sequence.length MODULUS geneLength)="
								+ (sequence.length() % geneLength));

			this.geneStarts = new int[sequence.length() / bufferLengthPerGene];
			int i = 0;
			for (int geneStart = 0; i < this.geneStarts.length; geneStart = geneStart + bufferLengthPerGene, i++) {
				this.geneStarts[i] = geneStart;

				// test for separator char '$' at end of geneLength
				int expectedNextSequenceBreakCharPosition = geneStart + geneLength;
				// indexOf from the gene start finds the first '$', so a separator that comes too
				// early fails this test, as does a missing one.
				int nextSequenceBreakPos = sequence.indexOf('$', geneStart);
				if (nextSequenceBreakPos != expectedNextSequenceBreakCharPosition)
					throw new RuntimeException("Sequence does not have expected separator char '$' at geneStart " + i
							+ ". Expected it at " + expectedNextSequenceBreakCharPosition
							+ " but indexOf returned " + nextSequenceBreakPos);
			}
		} else {
			int[] tempStart = new int[1024];
			tempStart[0] = 0;
			int size = 0;
			// Each next start is one past the next '$'. The walk stops when a start equals the
			// sequence length, so the sequence must end with '$'. "AC$GTT$" yields 0, 3, 7 and
			// keeps [0, 3]. An empty sequence yields no genes.
			while (tempStart[size] != sequence.length()) {
				// The array grows before the write, so tempStart[++size] stays in range.
				if (size == tempStart.length - 1)
					tempStart = MoreArrays.doubleLengthOf(tempStart);
				tempStart[++size] = sequence.indexOf('$', tempStart[size - 1]) + 1;
			}
			geneStarts = new int[size];
			System.arraycopy(tempStart, 0, geneStarts, 0, size);
		}

		// This runs before baseCount is set, so subclasses see baseCount 0 here. seqID, sequence,
		// geneLength and geneStarts are already set.
		initializeDataStructure();

		// baseCount leaves out '_' and '$'.
		baseCount = sequence.length();
		for (char c : sequence.toCharArray()) {
			if (c == '_' || c == '$')
				baseCount--;
		}

	}// initialize()

	private void initializeBipartiteCaches() {
		// prime the countcache and findcache

		// BIPARTITE_INIT_LEN is used to set the length of any patterns cached in the
		// countCache
		// BIPARTITE_INIT_N_COUNT_MIN/_MAX are used to set the min/max size of any gap
		// to be cached in the countCache
		turnOnCaching(BIPARTITE_INIT_CACHE_SIZE);

		Motif[] motifs;

		motifs = MotifUtils.enumerateMotifs(3, true);
		long totalNumberOfFindHits = 0;
		for (Motif motif : motifs) {
			totalNumberOfFindHits += simpleFind(motif).length;
		}

		motifs = MotifUtils.enumerateMotifs(BIPARTITE_INIT_LEN, true, BIPARTITE_INIT_N_COUNT_MIN,
				BIPARTITE_INIT_N_COUNT_MAX);
		long totalNumberOfCountHits = 0;
		for (Motif motif : motifs) {
			totalNumberOfCountHits += count(motif);
		}

		Print.println(CGIScope.globalTimer.getElapsedTime() + " bipartite cache for length " + geneLength
				+ " initialized. Count cache has " + countCache.size() + " motifs totaling " + totalNumberOfCountHits
				+ " hits and simpleFindCache has " + simpleFindCache.size() + " totaling " + totalNumberOfFindHits
				+ " hits.");
	}

	protected abstract void initializeDataStructure();

	public boolean isCachingOn() {
		return simpleFindCache != null;
	}

	public void loadBipartiteCaches() {
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();

		// Transient fields come back as defaults. These two are reset explicitly, and the cache
		// maps stay null, so caching is off after deserialization.
		this.discardOverlaps = false;
		this.wildcardOptimizationCutoff = NO_WILDCARD_OPTIMIZATION; // start off with no optimization
	}// readObject()

	public void setDiscardOverlaps(boolean discard) {
		this.discardOverlaps = discard;
	}

	public void setWildcardOptimization(int cutoff) {
		this.wildcardOptimizationCutoff = cutoff;
	}

	protected int[] simpleFind(Motif m) {
		// Hits are concatenated per expansion, so the result is not sorted across expansions.
		String[] expansion = m.expandAsStrings();

		int[][] hitsArray = new int[expansion.length][];
		int count = 0;

		for (int i = 0; i < expansion.length; i++) {
			hitsArray[i] = find(expansion[i]);
			count += hitsArray[i].length;
		}

		int[] hits = new int[count];
		int r = 0;

		for (int i = 0; i < hitsArray.length; i++)
			for (int j = 0; j < hitsArray[i].length; j++, r++)
				hits[r] = hitsArray[i][j];

		return hits;
	}

	public int strandCount(Motif m) {
		if (!m.useRevComp())
			return count(m);

		// The flag is flipped on the caller's motif and restored only on a normal return; an
		// exception from count leaves it false.
		m.setRevComp(false);
		int count = count(m) + count(m.getRevComp());
		m.setRevComp(true);
		return count;
	}

	public int strandCount(MotifList ml) {
		int sum = 0;
		for (int i = 0; i < ml.size(); i++)
			sum += strandCount(ml.get(i));
		return sum;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " seqID: " + this.seqID + ", length: " + sequence.length();
	}

	public void turnOffCaching() {
		this.simpleFindCache = null;
		this.countCache = null;
	}

	public void turnOnCaching() {
		turnOnCaching(BIPARTITE_INIT_CACHE_SIZE, DEFAULT_MAX_HASH_LENGTH);
	}

	public void turnOnCaching(int initSize) {
		turnOnCaching(initSize, DEFAULT_MAX_HASH_LENGTH);
	}

	public void turnOnCaching(int initSize, int maxHashableLength) {
	}

	protected int[] wildcardFind(Motif m) {
		int[] results = null;

		if (results == null) {
			String[] seq;
			if (m.useRevComp()) {
				seq = new String[2];
				seq[1] = m.getStrippedRevCompSequence();
			} else
				seq = new String[1];
			seq[0] = m.getStrippedSequence();

			// attempt improved optimization
			String minNString = Alphabet.N_STRING[this.wildcardOptimizationCutoff];

			if (seq[0].indexOf(minNString) == -1) // motif contains no sequences of min length or greater
				return simpleFind(m);

			results = new int[0];
			for (String element : seq) {
				int start = 0;
				// ignore first group, if we simpleFind it we will get all hits with leading Ns,
				// which is not what we want
				while (Alphabet.isN(element.charAt(start)))
					start++;

				int end = element.indexOf(minNString, start); // find an N block
				Motif submotif = new Motif(element.substring(start, end), false, m.getAlphabet());
				int[] hits = simpleFind(submotif); // find length of hit matches of first group
				Arrays.sort(hits); // simpleFind concatenates the hits of each expansion

				// add individual groups
				while (end != element.length()) {
					// skip the N block and set start to the next non-N group
					start = end + this.wildcardOptimizationCutoff;
					while (Alphabet.isN(element.charAt(start)))
						start++;

					end = element.indexOf(minNString, start);
					if (end == -1)
						end = element.length();

					submotif = new Motif(element.substring(start, end), false, m.getAlphabet());
					int[] moreHits = simpleFind(submotif);
					Arrays.sort(moreHits);

					// remove any hits that are not positioned appropriately
					hits = combineHitsToBipartiteHits(hits, moreHits, start);
				}

				// eliminate any duplicates before return
				results = MoreArrays.mergeSortedArrays(results, hits);
			}

		}

		return results;
	}

	/**
	 * Wrapper for an empty FindResults object as a singleton.
	 */
	public static class EmptyFindResults implements FindResults {
		// ------------------------ class variables ------------------------
		private static final long serialVersionUID = -1L;
		public static final EmptyFindResults SINGLETON = new EmptyFindResults();

		// ------------------------- constructors --------------------------
		/**
		 * hidden constructor forces singleton
		 * 
		 * @see #SINGLETON
		 */
		private EmptyFindResults() {

		}

		public FindResults add(FindResults findResults) {
			throw new UnsupportedOperationException("not implemented");
		}

		public FindResults add(Motif motif) {
			throw new UnsupportedOperationException("not implemented");
		}

		// --------------------- object method overrides ---------------------
		@Override
		public boolean equals(Object other) {
			return other == SINGLETON;
		}

		// ------------------- implement FindResults methods -----------------
		@Override
		public int first() {
			throw new UnsupportedOperationException("not implemented");
		}

		public int get(int index) {
			throw new ArrayIndexOutOfBoundsException(index); // index out of bounds since always empty
		}

		@Override
		public Iterator<Integer> iterator(MotifFinder pNewMotifFinder) {
			return new Iterator<Integer>() {

				public boolean hasNext() {
					return false;
				}

				public Integer next() {
					throw new NoSuchElementException("EmptyFindResults has no elements by definition");
				}

				public void remove() {
					throw new UnsupportedOperationException("not implemented");
				}
			};
		}

		@Override
		public int last() {
			throw new UnsupportedOperationException("not implemented");
		}

		/**
		 * read resolve prevents further instances from being deserialized
		 * 
		 * @return the singleton object
		 */
		private Object readResolve() {
			// Keeps a single instance after deserialization, which the identity checks in equals
			// and GenomeSoftValueHashMap.put rely on.
			return SINGLETON;
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public String toString() {
			return "EmptyFindResults";
		}

	}

	/**
	 * Extends the SoftValueHashMap with get and put variants taking a
	 * usePermanentCache flag.
	 */
	private static class FindResultsSoftValueHashMap extends SoftValueHashMap<String, FindResults> {
		private static final long serialVersionUID = 1L;

		/**
		 * Calls superclass and returns results.
		 * 
		 * @param key
		 * @param usePermanentCache (ignored for this class, added to merge generic and
		 *                          persistent caches)
		 * @return results
		 */
		public FindResults get(String key, boolean usePermanentCache) {
			return super.get(key);
		}

		/**
		 * Calls superclass and returns results.
		 * 
		 * @param key
		 * @param usePermanentCache (ignored for this class, added to merge generic and
		 *                          persistent caches)
		 * @return results
		 */
		public FindResults put(String key, FindResults value, boolean usePermanentCache) {
			return super.put(key, value);
		}
	}

	/**
	 * Adds a database layer under the in-memory map, keyed by this finder's key plus the motif's
	 * flagged sequence.
	 */
	private static class GenomeSoftValueHashMap extends FindResultsSoftValueHashMap {
		private static final long serialVersionUID = 1L;
		private static boolean allowUsePermanentCache = true; // disabled when the database is unavailable
		private Connection dbCacheConnection = null;
		private PreparedStatement retrieveFromDb;
		private PreparedStatement storeIntoDb;
		private String motifFinderKey = "<not set>";

		public GenomeSoftValueHashMap(MotifFinder motifFinder) {
			super();

			try {
				// Initialize the key used for the database
				int posIndex = motifFinder.seqID.indexOf("_upstream"); // some seqIDs end with this text that is
																		// unwanted
				motifFinderKey = motifFinder.seqID.substring(0, posIndex < 0 ? motifFinder.seqID.length() : posIndex) + "-" + motifFinder.geneLength + "-"
						+ motifFinder.geneStarts.length + "-" + motifFinder.sequence.hashCode();
				// The key is fixed when the map is built; later setDiscardOverlaps calls do not
				// change it.
				if (motifFinder.discardOverlaps)
					motifFinderKey += "-discardOveraps";

				String scopeCacheDatabase = (String) CGIScope.scopeProperties.get("scopeCache.database");
				if (scopeCacheDatabase != null && scopeCacheDatabase.length() > 0) {
					String url = MessageFormat.format(CGIScope.scopeProperties.get("db.url").toString(),
							scopeCacheDatabase);

					// explicitly load the configured JDBC driver so that it is registered
					Class.forName(CGIScope.scopeProperties.getProperty("db.driver")).newInstance();

					String userName = CGIScope.scopeProperties.getProperty("scopeCache.userName");
					String password = CGIScope.scopeProperties.getProperty("scopeCache.password");

					dbCacheConnection = DriverManager.getConnection(url, userName, password);

					// INSERT IGNORE leaves any row already stored for the same finder key and
					// motif unchanged.
					storeIntoDb = dbCacheConnection
							.prepareStatement("INSERT IGNORE INTO FindResults "
									+ "(motifFinderIdentifier, motifFlaggedSequence, numHits,cachedItem) "
									+ "VALUES (?,?,?,?)");
					// Parameter 1 stays bound for the life of the statement, so get and put only
					// set parameter 2, the motif key.
					storeIntoDb.setString(1, motifFinderKey);

					retrieveFromDb = dbCacheConnection.prepareStatement("SELECT cachedItem FROM FindResults "
							+ "WHERE (motifFinderIdentifier = ?) AND  (motifFlaggedSequence = ?)");
					retrieveFromDb.setString(1, motifFinderKey);
				}
			} catch (Throwable e) {
				String message = "MotifFinder.GenomeSoftValueHashMap(motifFinderKey=" + motifFinderKey
						+ ") constructor caught exception: " + e + " in stack frame: " + CGIScope.getStackTrace(e);
				Print.println(message);
				System.out.println(message);
				System.err.println(message);
				return;
			}

			finally {
				// This runs on every path, including the early return from the catch, so the
				// database cache is enabled exactly when a connection was opened.
				allowUsePermanentCache = dbCacheConnection != null;
			}

		}// GenomeSoftValueHashMap()

		@Override
		protected void finalize() throws Throwable {
			try {
				if (storeIntoDb != null)
					storeIntoDb.close();
				if (retrieveFromDb != null)
					retrieveFromDb.close();
				if (dbCacheConnection != null)
					dbCacheConnection.close();
			}

			finally {
				super.finalize();
			}
		}

		/**
		 * Will return (and add to search result cache) result from permanent cache if
		 * available and usePermanentCache is true. Otherwise calls superclass.
		 * 
		 * @param key
		 * @param usePermanentCache
		 */
		@Override
		public FindResults get(String key, boolean usePermanentCache) {
			FindResults returnResults = super.get(key);

			if ((allowUsePermanentCache) && (returnResults == null) && (usePermanentCache)) {
				ResultSet rs = null;

				try {
					retrieveFromDb.setString(2, key);

					rs = retrieveFromDb.executeQuery();
					if (rs.next()) {
						Blob blob = rs.getBlob(1);
						// A NULL or empty blob is how put stores zero hits, so it maps back to the
						// empty singleton.
						if (blob == null || blob.length() == 0)
							returnResults = EmptyFindResults.SINGLETON;
						else {
							ObjectInputStream ois = new ObjectInputStream(rs.getBinaryStream(1));
							Object readObject = ois.readObject();
							ois.close();
							returnResults = (FindResults) readObject;
						}

						// add to cache (done here so null result isn't cached)
						if (returnResults != null)
							super.put(key, returnResults);
					}
				}

				catch (Exception e) {
					// On failure the error is reported and null is returned, so the caller
					// recomputes the results.
					String message = "GenomeSoftValueHashMap(motifFinderKey=" + motifFinderKey + ").get(" + key
							+ ") caught exception: " + e;
					Print.println(message);
					System.out.println(message);
					System.err.println(message);
				}

				finally {
					if (rs != null)
						try {
							rs.close();
						} catch (SQLException ex) {
							String message = "finally on rs.close() GenomeSoftValueHashMap(motifFinderKey="
									+ motifFinderKey + ").get(" + key + ") caught exception: " + ex;
							Print.println(message);
							System.out.println(message);
							System.err.println(message);
						}
				}

			}// if allowUsePermanentCache && usePermanentCache

			return returnResults;
		}//get()

		/**
		 * Updates the permanent cache and adds to the search result cache.
		 * 
		 * @param key
		 * @param value             results
		 * @param usePermanentCache
		 */
		@Override
		public FindResults put(String key, FindResults value, boolean usePermanentCache) {
			if ((allowUsePermanentCache) && (usePermanentCache)) {
				try {
					storeIntoDb.setString(2, key);

					storeIntoDb.setInt(3, value.size());
					// Empty results are stored with numHits 0 and a NULL blob; get turns them back
					// into the singleton.
					if (value.size() == 0 || value == EmptyFindResults.SINGLETON) {
						storeIntoDb.setNull(4, Types.BLOB);
						storeIntoDb.executeUpdate();
					} else {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ObjectOutputStream oos = new ObjectOutputStream(baos);
						oos.writeObject(value);
						oos.flush();
						oos.close();
						baos.flush();

						storeIntoDb.setBytes(4, baos.toByteArray());
						baos.close();

						storeIntoDb.executeUpdate();
					}
				}

				catch (Exception e) {
					String message = "GenomeSoftValueHashMap(motifFinderKey=" + motifFinderKey + ").put(" + key
							+ ") caught exception: " + CGIScope.getStackTrace(e);
					Print.println(message);
					System.out.println(message);
					System.err.println(message);
				}
			}

			// The in-memory cache is updated even when the database write was skipped or failed.
			return super.put(key, value);
		}// put()
	}// class GenomeSoftValueHashMap

	public static class UncompressedFindResults implements FindResults, Serializable {
		private final static long serialVersionUID = -1;
		private final transient String flaggedSequence;
		public int[] hits;

		public UncompressedFindResults(int[] pHits, Motif motif, boolean discardOverlaps) {
			// when discarding overlaps, keep only hits that start at least one motif
			// length after the previously kept hit
			hits = pHits;

			// flaggedSequence is transient, so a deserialized instance has null here and toString
			// prints "unknown flaggedSequence".
			this.flaggedSequence = motif.getFlaggedSequence(); // deliberately not serialized

			if (discardOverlaps && (hits.length > 1)) {
				int motifLength = motif.getSearchedPatternLength();
				int lastHitIndex = 0;
				int mostRecentPosition;

				// single pass detect if any overlaps exist
				Arrays.sort(hits);
				mostRecentPosition = hits[0];
				for (int checkIndex = 1; checkIndex < hits.length; checkIndex++) {
					int checkHitPos = hits[checkIndex];
					// Greedy from the lowest hit: a hit is kept only when it starts at least
					// motifLength after the last kept one. With length 4, hits 0, 2, 4, 7 keep 0
					// and 4.
					if (checkHitPos - motifLength >= mostRecentPosition) {
						lastHitIndex++;
						mostRecentPosition = checkHitPos;
					}
				}
				// The first pass only counts; a new array is built only when something was
				// dropped.
				if (lastHitIndex < hits.length - 1) // detected overlaps
				{
					int[] newHits = new int[lastHitIndex + 1];
					lastHitIndex = 0;
					mostRecentPosition = hits[0];
					newHits[0] = mostRecentPosition;

					for (int checkIndex = 1; checkIndex < hits.length; checkIndex++) {
						int checkHitPos = hits[checkIndex];
						if (checkHitPos - motifLength >= mostRecentPosition) {
							lastHitIndex++;
							newHits[lastHitIndex] = checkHitPos;
							mostRecentPosition = checkHitPos;
						}
					}
					hits = newHits;
				}
			}// if discardOverlaps
		}// UncompressedFindResults()

		// --------------------- object method overrides ---------------------
		@Override
		public boolean equals(Object other) {
			boolean isEqual = other instanceof UncompressedFindResults;

			if (isEqual)
				isEqual = Arrays.equals(hits, ((UncompressedFindResults) other).hits);

			return isEqual;
		}

		// ------------------- implement FindResults methods -----------------
		@Override
		public int first() {
			// With no hits this throws ArrayIndexOutOfBoundsException, and toString, which calls
			// first(), throws as well.
			return hits[0];
		}

		@Override
		public Iterator<Integer> iterator(MotifFinder pNewMotifFinder) {
			Iterator<Integer> findResultsIterator = new Iterator<Integer>() {
				private int currentIndexPosition = 0;

				public boolean hasNext() {
					return currentIndexPosition < hits.length;
				}

				public Integer next() {
					return hits[currentIndexPosition++];
				}

				public void remove() {
					throw new UnsupportedOperationException("not implemented");
				}
			};

			return findResultsIterator;
		}

		@Override
		public int last() {
			return hits[hits.length - 1];
		}

		@Override
		public int size() {
			return hits.length;
		}

		@Override
		public String toString() {
			return "UncompressedFindResults " + (flaggedSequence == null ? "unknown flaggedSequence"
					: "for flaggedSequence '" + flaggedSequence + "'") + " has " + size()
					+ " results starting at sequence index: " + first();
		}
	}// class UncompressedFindResults

}// class MotifFinder
