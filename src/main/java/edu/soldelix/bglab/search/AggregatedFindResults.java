/*
 * Joins several FindResults into one, in array order, and reports their positions unchanged.
 * first() asks element 0 and last() asks the final element, while size() adds up all the sizes.
 * Each iterator keeps its own cursor and walks the sub-results one after another, skipping any
 * that are empty. The array must have at least one element, because element 0 is read as soon as
 * an iterator is created.
 */
package edu.soldelix.bglab.search;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class AggregatedFindResults implements FindResults
{
	private static final long serialVersionUID = -1L;
	private final FindResults[] findResultsArray;

	public AggregatedFindResults(FindResults[] pFindResultsArray)
	{
		findResultsArray = pFindResultsArray;
	}

	@Override
	public boolean equals(Object other)
	{
		// Arrays.deepEquals compares the two arrays element by element using each element's
		// equals, so the same results in a different order are not equal.
		boolean isEqual =
			other instanceof AggregatedFindResults
				&& Arrays.deepEquals(findResultsArray, ((AggregatedFindResults) other).findResultsArray);

		return isEqual;
	}

	@Override
	public int first()
	{
		return findResultsArray[0].first();
	}

	@Override
	public Iterator<Integer> iterator(final MotifFinder pMotifFinder)
	{
		return new Iterator<Integer>()
		{
			// Field initializers run in textual order before the instance block below, so the
			// iterator for index 0 exists when the skip loop first runs.
			private transient int currentFindResultsArrayIndex = 0;
			private transient Iterator<Integer> currentFindResultsIterator =
					findResultsArray[currentFindResultsArrayIndex].iterator(pMotifFinder);
			private transient int currentIndexPosition = 0;
			private final transient MotifFinder mf = pMotifFinder;

			{
				// move to the first FindResults that has elements, even when the first one is empty
				moveCurrentIteratorToNextGoodFindResults();
			}

			@Override
			public boolean hasNext()
			{
				// Checking only the current iterator is enough: the start-up block and next()
				// always move past exhausted sub-results, so this one is empty only when no later
				// one has elements. For sizes [0,2,0,1], the cursor starts at index 1, jumps to
				// index 3 after the second hit, and stops there.
				return currentFindResultsIterator.hasNext();
			}

			private void moveCurrentIteratorToNextGoodFindResults()
			{
				// The bound length-1 stops the loop at the last sub-result even if it is empty, so
				// the index never goes past the end of the array.
				while (!currentFindResultsIterator.hasNext()
					&& currentFindResultsArrayIndex < findResultsArray.length - 1)
				{
					currentFindResultsIterator =
							findResultsArray[++currentFindResultsArrayIndex].iterator(mf);
				}
			}

			@Override
			public Integer next()
			{
				if (!hasNext())
					throw new NoSuchElementException("nextIndexPosition=" + currentIndexPosition
						+ " is greater than size-1: " + (size() - 1));

				int hitPos = currentFindResultsIterator.next().intValue();

				currentIndexPosition++;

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
		return findResultsArray[lastIndex].last();
	}

	@Override
	public int size()
	{
		int size = 0;
		for (int resultsIndex = 0; resultsIndex < findResultsArray.length; resultsIndex++)
		{
			// Adds the sizes in int arithmetic; sizes 3, 0 and 5 give 8.
			size += findResultsArray[resultsIndex].size();
		}

		return size;
	}

	@Override
	public String toString()
	{
		return "AggregatedFindResults with " + findResultsArray.length + " with total size: "
			+ size() +
			" findResults1:  " + findResultsArray[0].toString() +
			" findResults2: " + findResultsArray[1].toString();
	}
}
