/*
 * Builds a suffix array over the finder's sequence and answers motif searches with it. A
 * degenerate motif is expanded into concrete strings, and each string is looked up as a contiguous
 * range of the sorted suffix array. When one string with more than three hits accounts for every
 * hit, the result is a view onto that range instead of a copied array. The suffix array is not
 * serialized by default: writeObject and readObject send only its raw int array and rebuild it
 * from the sequence. SuffixArrayFindResults keeps only a start index and size, so it needs the
 * same raw array to read positions.
 */
package edu.soldelix.bglab.search;

import edu.soldelix.bglab.beam.CGIScope;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.SuffixArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class SuffixArrayMotifFinder extends MotifFinder {
	static final long serialVersionUID = -1;
	
	/**
	 * Built by initializeDataStructure or readObject; every search method and clone dereference
	 * it, so it must be set before any of them runs.
	 */
	private transient SuffixArray sa;
	
	
	/**
	 * Reports used heap (total minus free) over the maximum heap, both in whole megabytes using
	 * integer division, e.g. "512/4096m".
	 */
	public static String getUsedMemoryInMb() {
		long bytesPerMegabyte = 1024L*1024L; 
		long usedMem = Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory();
		long maxMem = Runtime.getRuntime().maxMemory();
		
		return String.valueOf(usedMem/bytesPerMegabyte)+"/"+maxMem/bytesPerMegabyte+"m";
	}
	
	/**
	 * Accepts only the three flags below, case-insensitively, and throws on any other argument
	 * before any search starts; it then runs CGIScope on a fixed two-gene query with this finder.
	 */
	public static void main(String[] args) {
		
		for(String arg : args) {
			if(arg.equalsIgnoreCase("-useSoftCache")) {
				System.out.println("Setting MotifFinder.useSoftCache to true");
			}
			else if(arg.equalsIgnoreCase("-doNotPersist")) {
				MotifFinder.doPersisting = false;
				System.out.println("Setting MotifFinder.doPersisting to false");
			}
			else if(arg.equalsIgnoreCase("-checkMotifFinderResults")) {
				MotifFinder.checkMotifFinderResults = true;
				System.out.println("Setting MotifFinder.checkMotifFinderResults to true");
			}
			else {
				throw new IllegalArgumentException("Unknown argument: "+arg);
			}	
		}
		
		// Passed as flag/value pairs, so each option must stay directly before its value.
		String[] cgiScopeArgs = new String[] {
				"-qg","ENSG00000092377 ENSG00000096238",
				"-pf","Homo_sapiens_fixed2500.param",
				"-sgl","2500",
				"-eam","fixed 2500",
				"-drb","true",
				"-dra","true",
				"-drbp","true",
				"-finder","SuffixArrayMotifFinder",
				"-oft","CGIScope_Homo_sapiens_2_genes_output_SuffixArrayMotifFinder.txt",
		};
		
		CGIScope.main(cgiScopeArgs);
		
		System.out.println("SuffixArrayMotifFinder.main() Done!");
	}
	

	public SuffixArrayMotifFinder(String sequence, int geneLength) {
		super(sequence, geneLength);
	}
	
	public SuffixArrayMotifFinder(String seqID, String sequence, int geneLength) {
		super(seqID, sequence, geneLength);
	}

	
	/**
	 * Gives the copy its own SuffixArray object built from this one's sequence and raw array
	 * instead of sharing the reference that super.clone would copy.
	 */
	@Override
	public Object clone() {
		SuffixArrayMotifFinder mf = (SuffixArrayMotifFinder)super.clone();
		
		mf.sa = new SuffixArray(this.sa.getSequence(), this.sa.getArray());
		
		
		return mf;
	}
	
	/**
	 * Looks up every concrete string of the motif's expansion and picks one of three result types
	 * by how many hits were found. No hits returns the shared empty result. If the first matching
	 * string found (scanning from the end) has more than three hits and no other string matches,
	 * the result points into that suffix-array range without copying. Otherwise all hits are
	 * copied into one array in expansion order. E.g. hits of 5 and 0 give a range view; hits of 5
	 * and 2 give a copied array of 7; a lone string with 3 hits is copied.
	 */
	public FindResults createFindResults(Motif motif) {
		
		
		
		
		
		
		String[] expansion = motif.expandAsStrings();
		
		int[][] hitsArray = new int[expansion.length][];
		int count = 0;
		String firstUsefulPattern = null;
		int firstUsefulHitsStartIndex = -1;
		int firstUsefulHitsSize = -1;
		// Runs from the last expansion string down, so "first useful" means the highest-index
		// string that has any hits.
		for (int i=expansion.length-1; i>=0; i--) {
			String pattern = expansion[i];
			int startIndex = sa.findBegin(pattern);
			int end = sa.findEnd(pattern);
			int numHits = end - startIndex;
			if (numHits > 0) {
				hitsArray[i] = sa.getHits(startIndex, end);
				// The count==0 test limits this to the first string with hits; a later string with
				// more hits is never chosen.
				if (firstUsefulPattern==null && count==0 && numHits>3) {
					firstUsefulPattern = pattern;
					firstUsefulHitsStartIndex = startIndex;
					firstUsefulHitsSize = numHits;
				}
				count += hitsArray[i].length;
			} 
		}
		
		FindResults findResults = null;
		if (count==0) {
			findResults = EmptyFindResults.SINGLETON;
		} else if (count != firstUsefulHitsSize){
			int[] totalHits = new int[count];
			int r = 0;
			// Copies in ascending expansion index, skipping strings with no hits, whose slots were
			// left null.
			for (int i=0; i<hitsArray.length; i++) {
				int[] hits = hitsArray[i];
				if (hits!=null) {
					for (int j=0; j<hits.length; j++) {
						totalHits[r] = hits[j];
						r++;
					}
				}
			}
			findResults = new UncompressedFindResults(totalHits, motif, discardOverlaps);
		} else {
			findResults = new SuffixArrayFindResults(sa, firstUsefulPattern, firstUsefulHitsStartIndex, firstUsefulHitsStartIndex+firstUsefulHitsSize);
		}
		

		return findResults;
	}

	/**
	 * Copies the overlap and wildcard settings so the new finder over another sequence searches
	 * the same way as this one.
	 */
	@Override
	public MotifFinder createNewInstance(String seqID, String sequence, int geneLength) {
		SuffixArrayMotifFinder samf = new SuffixArrayMotifFinder(seqID, sequence, geneLength);
		samf.discardOverlaps = this.discardOverlaps;
		samf.wildcardOptimizationCutoff = this.wildcardOptimizationCutoff;
		return samf;
	}
	
	@Override
	public int[] find(String pattern) {
		return sa.find(pattern);
	}
	
	
	/**
	 * Locates the pattern's suffix-array range through findBegin and findEnd; no hit array is
	 * built.
	 */
	@Override
	public FindResults findResults(String pattern) {
		
		return new SuffixArrayFindResults(sa, pattern);
	}

	@Override
	protected void initializeDataStructure() {
		// Timing messages are printed only for sequences longer than 50000 characters.
		boolean printTiming = sequence.length() > 50000;
		if (printTiming) {
			Print.print(CGIScope.globalTimer.getElapsedTime()+" Starting to build suffixArray with sequence of length: "+sequence.length()+"...");
		}
		sa = new SuffixArray(sequence);
		if (printTiming) {
			Print.println(" Finished at "+CGIScope.globalTimer.getElapsedTime());
		}
	}
	
	/**
	 * Must read in the same order writeObject wrote: default fields first, then the raw array. It
	 * rebuilds the suffix array from the inherited sequence, which has to be set by this point.
	 */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		int[] array = (int[])in.readObject(); 
		sa = new SuffixArray(sequence, array);
		
	}
	
	/**
	 * Writes only the raw int array after the default fields, because the SuffixArray field itself
	 * is transient.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		
		out.writeObject(sa.getArray());

	}

	/**
	 * A hit list given as a contiguous range [startIndex, startIndex+size) of a raw suffix array,
	 * where each entry is a hit position. Only startIndex and size are serialized. After
	 * deserialization rawSuffixArray is null, and first and last cannot work until iterator
	 * reattaches it.
	 */
	public static class SuffixArrayFindResults implements FindResults, Comparable<SuffixArrayFindResults>{
		private static final long serialVersionUID = -1;
		
		protected transient String pattern;
		protected transient int[] rawSuffixArray = null;
		
		protected int size;
		protected int startIndex;

		
		
		/**
		 * An empty range (begin equal to end) gives size 0.
		 */
		private SuffixArrayFindResults(SuffixArray pSuffixArray, String pPattern) {
			this(pSuffixArray, pPattern, pSuffixArray.findBegin(pPattern), pSuffixArray.findEnd(pPattern));
		}
		
		private SuffixArrayFindResults(SuffixArray pSuffixArray, String pPattern, int pStartIndex, int pEnd) {
			this.rawSuffixArray = pSuffixArray.getArray();
			this.pattern = pPattern;
			this.startIndex = pStartIndex;
			this.size = pEnd - pStartIndex;
		}

		public FindResults add(FindResults findResults) {
			throw new UnsupportedOperationException("not implemented");
		}

		public FindResults add(Motif motif) {
			throw new UnsupportedOperationException("not implemented");
		}

		/**
		 * Compares only results over the identical array instance, ordering by start index and
		 * then by size.
		 */
		@Override
		public int compareTo(SuffixArrayFindResults o) {
			if(rawSuffixArray != o.rawSuffixArray) {
				throw new IllegalArgumentException("Cannot compare two SuffixArrayFindResults which have different rawSuffixArrays");
			}
			int compareResults = Integer.valueOf(startIndex).compareTo(o.startIndex);
			if(compareResults == 0) {
				compareResults = Integer.valueOf(size).compareTo(o.size);
			}
			return compareResults;			
		}
		
		/**
		 * Compares range bounds only; the array and pattern are ignored.
		 */
		@Override
		public boolean equals(Object other) {
			boolean isEqual = other instanceof SuffixArrayFindResults;
			if(isEqual) {
				SuffixArrayFindResults otherSuffixArrayFindResults = (SuffixArrayFindResults) other;
				isEqual = otherSuffixArrayFindResults.startIndex == this.startIndex && otherSuffixArrayFindResults.size == this.size;
			}
			return isEqual;
		}

		@Override
		public int first() {
			return rawSuffixArray[startIndex];
		}

		/**
		 * Binds the results to the finder's raw array. An array that is already set must be the
		 * very same instance. A null array, as after deserialization, is adopted only if the range
		 * fits inside it.
		 */
		@Override
		public Iterator<Integer> iterator(MotifFinder motifFinder) {
			
			
			if(!(motifFinder instanceof SuffixArrayMotifFinder)) {
				throw new IllegalArgumentException("MotifFinder passed into SuffixArrayMotifFinder.iterator(MotifFinder) must be a SuffixArrayMotifFinder but is: " + motifFinder.getClass().getSimpleName());
			}
			SuffixArrayMotifFinder suffixArrayMotifFinder = (SuffixArrayMotifFinder) motifFinder;
			int[] newRawSuffixArray = suffixArrayMotifFinder.sa.getArray();
			
			if(rawSuffixArray != null) {
				if(newRawSuffixArray != rawSuffixArray) {
					throw new IllegalArgumentException("MotifFinder passed into SuffixArrayMotifFinder.iterator(MotifFinder) has a different rawSuffixArray than the one already in use.");
				}
			} else {

				
				
				if((startIndex + size) > newRawSuffixArray.length) {
					throw new IllegalArgumentException("MotifFinder passed into SuffixArrayMotifFinder.iterator(MotifFinder) has a bad rawSuffixArray because its length (" + newRawSuffixArray.length + ") is less than the end of the findResults: " + (startIndex + size));
				}
				rawSuffixArray = newRawSuffixArray;
			}
						
			return new Iterator<Integer>() {
				private int currentIndexPosition = 0;

				@Override
				public boolean hasNext() {
					return currentIndexPosition < size;
				}

				@Override
				public Integer next() {
					if(!hasNext()) {
						throw new NoSuchElementException("nextIndexPosition=" + currentIndexPosition +" is greater than size-1: "+(size-1));
					}
					// Position k of the iteration reads suffix-array slot startIndex+k, so
					// positions come back in suffix order, not sequence order.
					int readPos = startIndex+currentIndexPosition;
					currentIndexPosition++;
					if((readPos<0) || (readPos>rawSuffixArray.length)) {
						throw new RuntimeException("What the hey!");
					}
					
					return rawSuffixArray[readPos];
				}

				@Override
				public void remove() {
					throw new UnsupportedOperationException("not implemented");	
				}
			};
		}

		/**
		 * Reads the final slot of the range, so an empty result would read the slot before
		 * startIndex.
		 */
		@Override
		public int last() {
			int hitPos = startIndex+size-1;
			return rawSuffixArray[hitPos];
		}

		@Override
		public int size() {
			return this.size;
		}
		
		@Override
		public String toString() {
			return "SuffixArrayFindResults " + (pattern == null ? "unknown pattern" : "for pattern '"+pattern+"'") + " has " + this.size() + " results starting at rawSuffixArray index: " + this.startIndex;
		}
	}
	
}
