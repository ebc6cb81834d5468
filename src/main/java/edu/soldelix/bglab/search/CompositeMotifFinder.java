package edu.soldelix.bglab.search;

import edu.soldelix.bglab.beam.CGIScope;
import edu.soldelix.bglab.motif.Motif;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Presents separate MotifFinders, one per sequence, as a single MotifFinder.
 * <p>
 * 
 * This class works by simply keeping a list of MotifFinders ({@link #motifFinders}) with an array
 * of starting offsets ({@link #startOffsets}) for each sequence.
 * <p>
 *
 * {@link #clone()}, {@link #createNewInstance(String, String, int)}, {@link #find(String)},
 * {@link #find(Motif)}, {@link #findResults(String)} and serialization are not supported and
 * throw an exception.
 */
public class CompositeMotifFinder extends MotifFinder
{
	private static final long serialVersionUID = 1L;

	private final transient List<MotifFinder> motifFinders;
	/**
	 * startOffsets[i] is where finder i's sequence begins in combined coordinates. For example,
	 * lengths 2500 and 3000 give {0, 2500}.
	 */
	private final transient int[] startOffsets;

	public static String getUsedMemoryInMb()
	{
		long usedMem = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
		long bytesPerMegabyte = 1024 * 1024;
		return String.valueOf(usedMem / bytesPerMegabyte) + "m";
	}

	/**
	 * Test
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		// Any unrecognized argument throws before CGIScope runs.
		for (String arg : args)
		{
			if (arg.equalsIgnoreCase("-useSoftCache"))
			{
				System.out.println("Setting MotifFinder.useSoftCache to true");
			}
			else if (arg.equalsIgnoreCase("-doNotPersist"))
			{
				doPersisting = false;
				System.out.println("Setting MotifFinder.doPersisting to false");
			}
			else if (arg.equalsIgnoreCase("-checkMotifFinderResults"))
			{
				checkMotifFinderResults = true;
				System.out.println("Setting MotifFinder.checkMotifFinderResults to true");
			}
			else
			{
				throw new IllegalArgumentException("Unknown argument: " + arg);
			}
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
																						"AggregateMotifFinder",
																						"-oft",
																						"CGIScope_Homo_sapiens_2_genes_output_SuffixArrayMotifFinder.txt"
		};
		CGIScope.main(cgiScopeArgs);
		System.out.println("AggregateMotifFinder.main() Done!");
	}

	/**
	 * @param pMotifFinders
	 *          one MotifFinder per sequence, in sequence order
	 */
	public CompositeMotifFinder(List<MotifFinder> pMotifFinders)
	{
		motifFinders = pMotifFinders;

		// Requires a non-empty list, or startOffsets[0] throws. Offsets are a running sum of
		// earlier lengths: 2500, 3000 and 1000 give {0, 2500, 5500}.
		startOffsets = new int[motifFinders.size()];
		startOffsets[0] = 0;
		for (int motifFinderIndex = 1; motifFinderIndex < startOffsets.length; motifFinderIndex++)
		{
			startOffsets[motifFinderIndex] =
					startOffsets[motifFinderIndex - 1] +
						motifFinders.get(motifFinderIndex - 1).getSequenceLength();
		}

		// Gene length comes from the first finder only.
		geneLength = motifFinders.get(0).getInternalGeneLength(); // since they should be identical
	}

	/**
	 * @param motifFinder1
	 * @param motifFinder2
	 */
	public CompositeMotifFinder(MotifFinder motifFinder1, MotifFinder motifFinder2)
	{
		// Arrays.asList returns a fixed-size list backed by the array.
		this(Arrays.asList(new MotifFinder[] { motifFinder1, motifFinder2 }));
	}

	/**
	 * Cloning a CompositeMotifFinder isn't supported.
	 */
	@Override
	public Object clone()
	{
		throw new IllegalArgumentException("This method hasn't been implemented.");
	}

	@Override
	public int count(Motif motif)
	{
		// Each finder sees only its own sequence, so a match spanning two sequences is never
		// counted.
		int count = 0;
		for (MotifFinder motifFinder : motifFinders)
			count += motifFinder.count(motif);
		return count;
	}

	/**
	 * Count is not yet supported.
	 */
	@Override
	public int count(Motif m, int k)
	{
		throw new IllegalArgumentException("This method hasn't been implemented.");
	}

	/**
	 * Sums the counts of all MotifFinders.
	 */
	@Override
	public int count(String pattern)
	{
		int count = 0;
		for (MotifFinder motifFinder : motifFinders)
			count += motifFinder.count(pattern);
		return count;
	}

	/**
	 * createNewInstance is not supported.
	 */
	@Override
	public MotifFinder createNewInstance(String seqID, String sequence, int geneLength)
	{
		throw new UnsupportedOperationException(getClass().getName() +
			" does not implement createNewInstance(...)");
	}

	/**
	 * Not supported; use {@link #findResults(Motif)}.
	 */
	@Override
	public int[] find(Motif motif)
	{
		throw new UnsupportedOperationException("Use FindResults!");
	}

	/**
	 * find(motif, k) is not yet supported.
	 */
	@Override
	public int[] find(Motif m, int k)
	{
		throw new IllegalArgumentException("This method hasn't been implemented.");
	}

	/**
	 * Not supported; use {@link #findResults(Motif)}.
	 */
	@Override
	public int[] find(String pattern)
	{
		throw new UnsupportedOperationException("Use FindResults!");
	}

	@Override
	public FindResults findResults(Motif motif)
	{
		// Hits from finder i are shifted by startOffsets[i] when iterated or read through last().
		return CompositeFindResults.factory(motifFinders, startOffsets, motif);
	}

	@Override
	public FindResults findResults(String pattern)
	{
		throw new UnsupportedOperationException(
			"Use findResults(Motif) instead of findResults(String)!");
	}

	@Override
	public int getBaseCount()
	{
		int count = 0;
		for (MotifFinder motifFinder : motifFinders)
			count += motifFinder.getBaseCount();
		return count;
	}

	@Override
	public int getGeneCount()
	{
		int count = 0;
		for (MotifFinder motifFinder : motifFinders)
			count += motifFinder.getGeneCount();
		return count;
	}

	@Override
	public int getGeneIDOf(int seqIndex)
	{
		// The global gene ID is the genes in all earlier finders plus the local ID. For example,
		// earlier finders holding 3 and 4 genes, with local ID 1, give 8.
		int motifFinderIndex = getMotifFinderIndex(seqIndex);
		int startOffset = startOffsets[motifFinderIndex];
		int localHitPos = seqIndex - startOffset;
		MotifFinder motifFinder = motifFinders.get(motifFinderIndex);
		int localGeneID = motifFinder.getGeneIDOf(localHitPos);
		int previousGeneCount = 0;
		while (--motifFinderIndex >= 0)
		{
			previousGeneCount += motifFinders.get(motifFinderIndex).getGeneCount();
		}
		return previousGeneCount + localGeneID;
	}

	/**
	 * 
	 * @param seqIndex
	 * @return the index in startOffsets[] that is less-than-or-equal to the given sequence position
	 */
	private int getMotifFinderIndex(int seqIndex)
	{
		// Scans down from the last offset; the first offset not above seqIndex identifies the
		// finder. With {0, 2500, 5500}, seqIndex 3000 gives 1. A negative seqIndex runs past index
		// 0 and throws.
		int motifFinderIndex = startOffsets.length - 1;
		while (startOffsets[motifFinderIndex] > seqIndex)
			motifFinderIndex--;
		return motifFinderIndex;
	}

	@Override
	public int getPositionInGene(int seqIndex)
	{
		int motifFinderIndex = getMotifFinderIndex(seqIndex);
		int startOffset = startOffsets[motifFinderIndex];
		// For example, seqIndex 3000 with offset 2500 gives local position 500.
		int offsetIntoMotifFinder = seqIndex - startOffset;
		int offsetIntoGene =
				motifFinders.get(motifFinderIndex).getPositionInGene(offsetIntoMotifFinder);
		return offsetIntoGene;
	}

	@Override
	protected void initializeDataStructure()
	{
		// nothing to initialize here
	}

	/**
	 * Serialization is not supported.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		throw new IllegalArgumentException("This method hasn't been implemented.");
	}

	/**
	 * Serialization is not supported.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		throw new IllegalArgumentException("This method hasn't been implemented.");
	}

	/**
	 * This static nested class implements FindResults to present a series of FindResults as if
	 * they were a single FindResults.
	 * <p>
	 * 
	 * The implementation simply keeps an array of FindResults, adjusting the positions on a call to
	 * {@link #iterator(MotifFinder)} or {@link #last()} so that they reflect actual positions in
	 * the complete sequence.
	 * 
	 */
	private static class CompositeFindResults implements FindResults
	{
		private static final long serialVersionUID = 1L;
		private final transient FindResults[] findResultsArray;
		/**
		 * findResultsStartOffsets[i] is the hit count of all earlier FindResults. For example,
		 * sizes 3, 0 and 2 give {0, 3, 3} and size 5.
		 */
		private final int[] findResultsStartOffsets;
		private final transient List<MotifFinder> motifFinders;
		private final int[] sequenceStartOffsets;
		/**
		 * Fixed at construction from the sub-results' sizes.
		 */
		private int size;

		/**
		 * Queries finders in list order, so array index i pairs with motifFinders[i] and
		 * sequenceStartOffsets[i].
		 */
		public static CompositeFindResults factory(List<MotifFinder> pMotifFinders,
																								int[] pSequenceStartOffsets, Motif motif)
		{
			FindResults[] tempFindResultsArray = new FindResults[pMotifFinders.size()];
			for (int mfIndex = 0; mfIndex < tempFindResultsArray.length; mfIndex++)
			{
				tempFindResultsArray[mfIndex] = pMotifFinders.get(mfIndex).findResults(motif);
			}

			return new CompositeFindResults(pMotifFinders, tempFindResultsArray,
																			pSequenceStartOffsets);
		}

		/**
		 * This object can be constructed from a given array of FindResults objects.
		 * 
		 * @param pMotifFinders
		 * @param pFindResultsArray
		 * @param pSequenceStartOffsets
		 */
		private CompositeFindResults(List<MotifFinder> pMotifFinders,
																	FindResults[] pFindResultsArray,
																	int[] pSequenceStartOffsets)
		{
			motifFinders = pMotifFinders;
			sequenceStartOffsets = pSequenceStartOffsets;
			findResultsArray = pFindResultsArray;
			findResultsStartOffsets = new int[findResultsArray.length];

			size = 0;
			for (int resultsIndex = 0; resultsIndex < findResultsArray.length; resultsIndex++)
			{
				findResultsStartOffsets[resultsIndex] = size;
				size += findResultsArray[resultsIndex].size();
			}
		}

		@Override
		public boolean equals(Object other)
		{
			boolean isEqual = (other instanceof CompositeFindResults) &&
					Arrays.deepEquals(findResultsArray, ((CompositeFindResults) other).findResultsArray);

			return isEqual;
		}

		@Override
		public int first()
		{
			// The first hit lies in the first sub-result that has any, shifted by its offset.
			int firstIndex = 0;
			while (firstIndex < findResultsArray.length - 1 && findResultsArray[firstIndex].size() == 0)
				firstIndex++;
			return sequenceStartOffsets[firstIndex] + findResultsArray[firstIndex].first();
		}

		/**
		 * This iterator knows which sub-FindResults is correct for the current index, and moves to
		 * the next one when necessary. Each sub-FindResults is iterated with its own MotifFinder.
		 *
		 * @param mf
		 * @return
		 */
		@Override
		public Iterator<Integer> iterator(final MotifFinder mf)
		{
			return new Iterator<Integer>()
			{
				/** index of the currently active FindResults object. */
				private transient int currentFindResultsArrayIndex = 0;
				/** iterator over the currently active FindResults object */
				private transient Iterator<Integer> currentFindResultsIterator =
						findResultsArray[currentFindResultsArrayIndex]
																			.iterator(motifFinders.get(currentFindResultsArrayIndex));
				private transient int currentIndexPosition = 0;

				{
					// move to the first FindResults that has elements, even when the first one is empty
					moveCurrentIteratorToNextGoodFindResults();
				}

				@Override
				public boolean hasNext()
				{
					return currentFindResultsIterator.hasNext();
				}

				private void moveCurrentIteratorToNextGoodFindResults()
				{
					// Stops at the last element, so when all sub-results are empty, hasNext stays
					// false.
					while (!currentFindResultsIterator.hasNext()
						&& currentFindResultsArrayIndex < findResultsArray.length - 1)
					{
						currentFindResultsArrayIndex++;
						currentFindResultsIterator =
								findResultsArray[currentFindResultsArrayIndex].iterator(motifFinders.get(currentFindResultsArrayIndex));
					}
				}

				@Override
				public Integer next()
				{
					if (!hasNext())
						throw new NoSuchElementException("currentIndexPosition=" + currentIndexPosition
							+ " is greater than size-1: " + (size - 1));

					int localHitPos = currentFindResultsIterator.next().intValue();
					// Converts a local hit to a combined position. For example, offset 2500 plus
					// local 17 gives 2517.
					int hitPos = sequenceStartOffsets[currentFindResultsArrayIndex] + localHitPos;

					currentIndexPosition++;

					// Advancing right after each element lets hasNext simply delegate to the
					// current iterator.
					if (!hasNext())
						moveCurrentIteratorToNextGoodFindResults();

					return hitPos;
				}

				@Override
				public void remove()
				{
					// not currently implemented
					throw new UnsupportedOperationException("not implemented");
				}
			};
		}

		@Override
		public int last()
		{
			int lastIndex = findResultsArray.length - 1;
			while (lastIndex > 0 && findResultsArray[lastIndex].size() == 0)
				lastIndex--;
			int localHitPos = findResultsArray[lastIndex].last();
			// For example, offset 5500 plus local 40 gives 5540.
			return sequenceStartOffsets[lastIndex] + localHitPos;
		}

		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
		{
			// not currently implemented
			throw new UnsupportedOperationException("not implemented");
		}

		@Override
		public int size()
		{
			return size;
		}

		private void writeObject(ObjectOutputStream out) throws IOException
		{
			// not currently implemented
			throw new UnsupportedOperationException("not implemented");
		}
	}
}
