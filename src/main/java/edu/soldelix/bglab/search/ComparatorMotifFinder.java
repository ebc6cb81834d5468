/*
 * Builds one MotifFinder for each class name in motifFinderClassNames over the same sequence and
 * checks them against each other. count and find return the answer of the first finder, after
 * running the same query on the others and printing an ERROR line for any difference. Find results
 * are sorted before they are compared, so order does not matter. Every call is counted as a hit or
 * a miss, and each 1000th count or find call prints a status report. Queries by Motif or through
 * findResults throw.
 */
package edu.soldelix.bglab.search;

import edu.soldelix.bglab.beam.CGIScope;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.Stopwatch;

import java.util.Arrays;

public class ComparatorMotifFinder extends MotifFinder
{
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so setting it in main affects every instance. It only decides whether reportStatus
	 * prints its last block.
	 */
	private static transient boolean useSoftCache = false;

	private final transient int cacheRetrievalCountForCount = 0;
	private final transient int cacheRetrievalCountForFind = 0;
	private final transient int cacheStorageCountForCount = 0;
	private final transient int cacheStorageCountForFind = 0;

	/**
	 * These counters are updated by count(String) and find(String) and read only by reportStatus.
	 * The positive and negative pairs split calls by whether anything matched.
	 */
	private transient int countCallCount = 0;
	private transient int countCallNegativeCount = 0;
	private transient int countCallPositiveCount = 0;
	private transient int findCallCount = 0;
	private transient int findCallNegativeCount = 0;
	private transient int findCallPositiveCount = 0;

	/**
	 * Started in the constructor, so the elapsed times in the reports include the time spent
	 * building the sub-finders.
	 */
	private final transient Stopwatch globalTimer = new Stopwatch();

	/**
	 * Names are resolved in package edu.soldelix.bglab.search by the constructor. Entry 0 is the
	 * reference that the others are compared against and whose results are returned.
	 */
	private final String[] motifFinderClassNames =
			new String[] {
										"SuffixArrayMotifFinder",
										"UkkonenSuffixArrayMotifFinder" };

	/**
	 * Matches motifFinderClassNames index for index. The constructor fills it, and entry 0 is the
	 * reference finder.
	 */
	private final MotifFinder[] motifFinders = new MotifFinder[motifFinderClassNames.length];

	/**
	 * Used memory is total heap minus free heap, and integer division rounds it down. For example,
	 * 3,500,000 bytes / 1,048,576 gives "3m".
	 */
	public static String getUsedMemoryInMb()
	{
		long usedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long bytesPerMegabyte = 1024 * 1024;
		return String.valueOf(usedMem / bytesPerMegabyte) + "m";
	}

	public static void main(String[] args)
	{
		// Only the first argument is checked. It is trimmed but compared case-sensitively, and any
		// other arguments are ignored.
		if (args.length >= 1 && args[0].trim().equals("-useCache"))
		{
			useSoftCache = true;
			System.out.println("Setting useSoftCache to true");
		}

		String[] cgiScopeArgs = new String[] {
																						"-qg",
																						"ENSG00000092377 ENSG00000096238",
																						"-pf",
																						"Homo_sapiens_fixed2500.param",
																						"-sgl",
																						"2500",
																						"-eam",
																						"fixed 2500",
																						"-drb",
																						"true",
																						"-dra",
																						"true",
																						"-drbp",
																						"true",
																						"-finder",
																						"ComparatorMotifFinder",
																						"-oft",
																						"CGIScope_Homo_sapiens 2 genes_output_ComparatorMotifFinder.txt"
		};
		// Runs CGIScope with fixed arguments, where -finder names this class.
		CGIScope.main(cgiScopeArgs);
		System.out.println("ComparatorMotifFinder.main() Done!");
	}

	public ComparatorMotifFinder(String sequence, int geneLength)
	{
		// Delegates with a null sequence ID.
		this(null, sequence, geneLength);
	}

	public ComparatorMotifFinder(String seqID, String sequence, int geneLength)
	{
		super(seqID, sequence, geneLength);

		globalTimer.start();

		Print.println("ComparatorMotifFinder constructor called with sequence "
			+ sequence.length() + " long. Memory in use: " + getUsedMemoryInMb());
		for (int index = 0; index < motifFinderClassNames.length; index++)
		{
			String motifFinderClassname = motifFinderClassNames[index];
			// The short name gets the package prefix to make a fully qualified class name. buildMF
			// takes seqID last, not first as this constructor does.
			motifFinders[index] =
					MotifFinderFactory.buildMF("edu.soldelix.bglab.search." + motifFinderClassname,
																			sequence, geneLength, seqID);
		}
		Print.println(globalTimer.getElapsedTime()
			+ ": ComparatorMotifFinder constructor finished building MotifFinders for sequence " +
			sequence.length() + " long. Memory in use: " + getUsedMemoryInMb());
	}

	@Override
	public int count(Motif m, int k)
	{
		throw new IllegalArgumentException("This method hasn't been implemented.");
	}

	@Override
	public int count(String pattern)
	{
		countCallCount++;
		// every other MotifFinder is compared against the first one
		int count = motifFinders[0].count(pattern);
		for (int motifFinderIndex = 1; motifFinderIndex < motifFinders.length; motifFinderIndex++)
		{
			MotifFinder motifFinder = motifFinders[motifFinderIndex];
			int newCount = motifFinder.count(pattern);
			// Only the counts are compared here; a mismatch produces one line naming both classes.
			if (count != newCount)
			{
				Print.println("ERROR! count(" + pattern + ") for " +
					motifFinders[0].getClass().getSimpleName() +
					" was " + count + " but count from " + motifFinder.getClass().getSimpleName()
					+ " was " + newCount + "!");
			}
		}

		// update call stats
		if (count > 0)
			countCallPositiveCount++;
		else
			countCallNegativeCount++;

		// report status
		if (countCallCount != 0 &&
			countCallCount % 1000 == 0)
		{
			// Runs on calls 1000, 2000 and so on, because the counter is incremented before this
			// check.
			reportStatus();
		}
		return count;
	}

	@Override
	public MotifFinder createNewInstance(String seqID, String sequence, int geneLength)
	{
		ComparatorMotifFinder samf = new ComparatorMotifFinder(seqID, sequence, geneLength);
		// Copies these two settings from this instance to the new one. The constructor itself sets
		// neither of them.
		samf.discardOverlaps = discardOverlaps;
		samf.wildcardOptimizationCutoff = wildcardOptimizationCutoff;
		return samf;
	}

	@Override
	public int[] find(Motif m, int k)
	{
		throw new IllegalArgumentException("This method hasn't been implemented.");
	}

	@Override
	public int[] find(String pattern)
	{
		findCallCount++;
		int[] occurrences;
		// every other MotifFinder is compared against the first one
		occurrences = motifFinders[0].find(pattern);
		// Sorts in place, so the caller gets the reference positions in ascending order. Sorting
		// also lets Arrays.equals ignore the order each finder produced.
		Arrays.sort(occurrences);
		for (int motifFinderIndex = 1; motifFinderIndex < motifFinders.length; motifFinderIndex++)
		{
			MotifFinder motifFinder = motifFinders[motifFinderIndex];
			int[] newOccurrences = motifFinder.find(pattern);
			Arrays.sort(newOccurrences);

			// Arrays.equals needs the same length and the same values at every index.
			if (!Arrays.equals(occurrences, newOccurrences))
			{
				if (occurrences.length == newOccurrences.length)
				{
					// Equal lengths allow an index-by-index check that reports each differing
					// slot. For [3,7,9] against [3,8,9], one error is printed, for index 1 (7 !=
					// 8).
					for (int index = 0; index < occurrences.length; index++)
					{
						if (occurrences[index] != newOccurrences[index])
						{
							Print.println("Find content difference ERROR! find(" + pattern
								+ ") for both "
								+ motifFinders[0].getClass().getSimpleName()
								+ " and " + motifFinder.getClass().getSimpleName()
								+ " found " + newOccurrences.length +
								" indices but the contents differ at index " +
								index + " " + occurrences[index] + " != " +
								newOccurrences[index] + "!");
						}
					}
				}
				else
				{
					// With different lengths, only the two counts are printed, because the indices
					// do not line up.
					Print.println("Find count difference ERROR! find(" + pattern + ") for "
						+
						motifFinders[0].getClass().getSimpleName() +
						" found " + occurrences.length + " indices but find from " +
						motifFinder.getClass().getSimpleName() + " found " + newOccurrences.length
						+ "!");
				}
			}
		}

		// update call stats
		if (occurrences.length > 0)
			findCallPositiveCount++;
		else
			findCallNegativeCount++;

		// report status
		if (findCallCount != 0 &&
			findCallCount % 1000 == 0)
		{
			reportStatus();
		}

		return occurrences;
	}

	@Override
	public FindResults findResults(String pattern)
	{
		throw new IllegalArgumentException("This method hasn't been implemented.");
	}

	@Override
	protected void initializeDataStructure()
	{
		// nothing to initialize here
	}

	/**
	 * Prints the elapsed time, memory in use and all six call counters. The cache block appears
	 * only when useSoftCache is set.
	 */
	private void reportStatus()
	{
		Print.println(globalTimer.getElapsedTime() + sequence.length() +
			": " + this.getClass().getSimpleName() + " " + getUsedMemoryInMb());
		Print.println("findCallCount: " + findCallCount);
		Print.println("findCallPositiveCount: " + findCallPositiveCount);
		Print.println("findCallNegativeCount: " + findCallNegativeCount);

		Print.println();
		Print.println("countCallCount: " + countCallCount);
		Print.println("countCallPositiveCount: " + countCallPositiveCount);
		Print.println("countCallNegativeCount: " + countCallNegativeCount);

		if (useSoftCache)
		{
			Print.println();
			Print.println("cacheStorageCountForCount: " + 0);
			Print.println("cacheRetrievalCountForCount: " + 0);
			Print.println("cacheStorageCountForFind: " + 0);
			Print.println("cacheRetrievalCountForFind: " + 0);
			Print.println("cacheRetrievalCountOverall: " + 0);
			Print.println("cacheStorageCountOverall: " + 0);
		}
	}
}
