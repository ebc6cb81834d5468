package edu.soldelix.bglab.search;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifInstance;
import edu.soldelix.bglab.motif.MotifUtils;
import edu.soldelix.bglab.motif.SequenceComparator;
import edu.soldelix.bglab.util.MoreArrays;
import edu.soldelix.bglab.util.MoreMath;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Static helpers that search a MotifFinder's concatenated sequence and copy text out of it.
 */
public class SearchUtils {


	/**
	 * A static method that will get instances or the motif and its reverse complement from mf and
	 * determine the aligned instances from both sets.
	 * 
	 * @param motif
	 *            a Motif whose sequence and use of reverse complement flag is
	 *            used to determine the set of aligned instances
	 * @param mf
	 *            MotifFinder to search for instances of the motif
	 * @return motif instance array listing the occurring instantiations of the
	 *         motif and, if used, of its reverse complement
	 */
	public static Motif[] getAlignedInstances(Motif motif, MotifFinder mf) {

		// save the use of reverse complements for later
		boolean useRevComp = motif.useRevComp();
		// make a copy of motif for use of revComp
		Motif m = motif.setFlag(false);

		// The flag is cleared so this search covers only the forward strand. The reverse strand is
		// searched separately below.
		Motif[] result = getOccurringInstantiations(m, mf);

		// add reverse complement //
		if (useRevComp) {
			// save locations found by regular motif
			m = m.getRevComp();
			// get locations for revComp
			Motif[] revResult = getOccurringInstantiations(m, mf);
			// make the rev comps what they started out as
			for (int i = 0; i < revResult.length; i++)
				revResult[i] = revResult[i].getRevComp();
			// allocate a new array
			Motif[] temp = new Motif[result.length + revResult.length];
			// copy the results in
			System.arraycopy(result, 0, temp, 0, result.length);
			// Forward instances come first and reverse-strand instances follow. The two sets are
			// not merged or deduplicated against each other here.
			System.arraycopy(revResult, 0, temp, result.length, revResult.length);
			result = temp;
			// Restores the caller's flag. This runs only on the reverse-complement path, so
			// otherwise the results keep the flag cleared.
			for (int i = 0; i < result.length; i++)
				result[i] = result[i].setFlag(useRevComp);
		}

		return result;
	}

	/**
	 * Finds for a motif the set of all overlapping subsequences of length
	 * prefixLength + motif.length() + suffixLength. If a particular sequence is
	 * too close to the start or end of the gene, it is clipped at the gene boundary.
	 * 
	 * @param prefixLength
	 *            The length of sequence preceding each occurrence of the motif
	 *            to include in each result.
	 * @param motif
	 *            motif to be searched for
	 * @param suffixLength
	 *            The length of the sequence following each occurrence of the
	 *            motif to include in each result.
	 * @param finder
	 *            MotifFinder to search for the sequence
	 * @return array of the overlapping subsequences between each motif hit, the
	 *         prefix, and suffix.
	 */
	public static String[] getFlankingSequences(int prefixLength, Motif motif,
			int suffixLength, MotifFinder finder) {
		FindResults findResults = finder.findResults(motif);
		String seq = finder.getSequence();
		String[] flankingSequences = new String[findResults.size()];
		Iterator<Integer> findResultsIterator = findResults.iterator(finder);
		int index = 0;
		while (findResultsIterator.hasNext()) {
			int hitPos = findResultsIterator.next();
			// get the gene ID
			int geneID = finder.getGeneIDOf(hitPos);
			// get the start of the gene
			int geneStart = finder.geneStarts[geneID - 1];
			// get the gene's end index
			int geneEnd = finder.getEndIndexOf(geneID);
			// get the position of the hit in the gene
			int genePos = hitPos - geneStart;

			// define the beginning and end of the motif
			int begin;
			int end;

			// Gene IDs are 1-based, so the start comes from geneStarts[geneID - 1]. A prefix that
			// would cross into the previous gene is clipped to the gene start. For example, with
			// prefix 3 and a hit at gene offset 1, the result starts at the gene's first
			// character.
			if (genePos < prefixLength) {
				// the prefix is bad, so start viewing at the beginning of the
				// gene
				begin = geneStart;
			} else {
				// start with the prefix length since that is valid
				begin = hitPos - prefixLength;
			}

			// ensure the sequence does not extend past the end of the gene
			end = Math.min(geneEnd, hitPos + motif.length() + suffixLength);

			// extract before and after sequences from gene
			flankingSequences[index] = seq
					.substring(begin, end);
			index++;
		}
		return flankingSequences;
	}

	/**
	 * Get a sequence representing the gene containing the given index
	 * 
	 * @param hit an index somewhere on a gene
	 * @param mf MotifFinder holding the genes
	 * @return a string that is the sequence of the gene containing the given index
	 */
	public static String getGene(int hit, MotifFinder mf) {
		int geneID = mf.getGeneIDOf(hit);
		int geneStartIndex = mf.geneStarts[geneID-1];
		int geneEndIndex = mf.getEndIndexOf(geneID);
		// substring's end is exclusive, so the +1 includes the character at geneEndIndex.
		return mf.sequence.substring(geneStartIndex, geneEndIndex+1);
	}

	/**
	 * Performs a search for a motif in the MotifFinder data and returns an
	 * unsorted array with instances
	 * 
	 * @param m
	 *            the motif to search for
	 * @param mf
	 *            MotifFinder to be searched for the motif
	 * @return array containing occurrences in the MotifFinder data
	 */
	public static Motif[] getInstances(Motif m, MotifFinder mf) {
		String seq = mf.getSequence();
		int motifLength = m.length();
		Alphabet alf = m.getAlphabet();
		// get all hits
		FindResults findResults = mf.findResults(m);
		// create new array based on size of find
		Motif[] result = new Motif[findResults.size()];

		Iterator<Integer> findResultsIterator = findResults.iterator(mf);
		int index = 0;
		while (findResultsIterator.hasNext()) {
			int hitPos = findResultsIterator.next();
			// copy found sequence and add it to result
			result[index] = new Motif(seq.substring(hitPos, hitPos
					+ motifLength), false, alf);
			index++;
		}
		return result;
	}

	/**
	 * Finds motif instances in the motifFinder
	 * 
	 * @param m
	 *            the motif to find the instances of
	 * @param mf
	 *            the motifFinder to search through.
	 * @return MotifInstance[] that has been added to.
	 */
	public static MotifInstance[] getMotifInstances(Motif m, MotifFinder mf) {
		String seq = mf.getSequence();
		int motifLength = m.length();
		Motif mWithoutRevComp = new Motif(m.getSequence(), false, m.getAlphabet());
		// get all hits
		FindResults findResults = mf.findResults(m);
		// create new array based on size of find
		MotifInstance[] result = new MotifInstance[findResults.size()];

		Iterator<Integer> findResultsIterator = findResults.iterator(mf);
		int index = 0;
		while (findResultsIterator.hasNext()) {
			int hitPos = findResultsIterator.next();
			int geneID = mf.getGeneIDOf(hitPos);
			// copy found sequence and add it to result
			String sequence = seq.substring(hitPos, hitPos + motifLength);
			String strand;
			// determine which seq is used, revComp or original.
			if (mWithoutRevComp.generates(sequence)) {
				strand = "+";
			} else {
				strand = "-";
			}

			result[index] = new MotifInstance(sequence, strand, hitPos - mf.getEndIndexOf(geneID), String
					.valueOf(geneID));
			index++;
		}
		return result;
	}


	/**
	 * Performs a simple search for a motif in the MotifFinder data and returns all instantiations
	 * observed in the sequence set. This method will create a 
	 * trimmed down array of motif instances and NOT one whose length is the sum of hit occurrences. 
	 * 
	 * @param m
	 *            the motif to search for
	 * @param mf
	 *            MotifFinder to be searched for the motif
	 * 
	 * @return array containing a sorted array of occurring instantiations
	 */
	public static Motif[] getOccurringInstantiations(Motif m, MotifFinder mf) {
		Motif[] result = getInstances(m, mf);
		Arrays.sort(result, new SequenceComparator());
		// The result is sorted by SequenceComparator and holds each instantiation once, not once
		// per hit.
		return (Motif[])MoreArrays.removeDuplicates(result);
	}
	
	/**
	 * Draws random sequences from genes and returns an array of motif
	 * instances from the entire provided data.
	 * 
	 * @param numReturned
	 *            the size of the array start with
	 * @param m
	 *            the motif that would have had hits (used for match ambiguity)
	 * @param mf
	 *            MotifFinder data to draw the random sequences from
	 * @return a random array of instances
	 */

	public static Motif[] getRandomNeighbors(int numReturned, Motif m,
			MotifFinder mf) {
		Motif[] result = new Motif[numReturned];
		FindResults findResults = mf.findResults(m);

		boolean revComp = m.useRevComp();
		int motifLength = m.length();
		for (int i = 0; i < numReturned; i++) {
			Iterator<Integer> findResultsIterator = findResults
					.iterator(mf);
			// The iterator is restarted for every draw and walked forward to the chosen hit. Each
			// draw therefore costs time proportional to that hit's position.
			int randomHitIndex = MoreMath.randomInt(0, findResults.size());
			while (randomHitIndex > 0) {
				findResultsIterator.next();
				randomHitIndex--;
			}
			int hitPos = findResultsIterator.next();

			// get the gene sequence that was found for a hit.
			String gene = getGene(hitPos, mf);
			// get a random start index for the instance
			int idx = MoreMath.randomInt(0, gene.length() - motifLength);
			Motif motif = new Motif(gene.substring(idx, idx + motifLength), revComp, m
					.getAlphabet());
			// have the ambiguity match the given motif.
			result[i] = motif.matchAmbiguity(m);

		}
		return result;
	}


	/**
	 * Collects the aligned instances of a motif in the MotifFinder data and
	 * returns them sorted and without duplicates.
	 * 
	 * @param m
	 *            the motif to search for
	 * @param mf
	 *            MotifFinder to be searched for the motif
	 * 
	 * 
	 * @return sorted array of distinct instances in the MotifFinder data
	 */
	public static Motif[] getWellBehavedInstantiations(Motif m, MotifFinder mf) {
		Motif[] result = getAlignedInstances(m, mf);

		// Sorting and deduplicating again removes instantiations found on both strands, which
		// getAlignedInstances leaves in twice.
		Arrays.sort(result, new SequenceComparator());
        result = (Motif[])MoreArrays.removeDuplicates(result);
	
		return result;
	}

	/**
	 * Draws random sequences from genes and returns an array of motif
	 * instances from the entire provided data.
	 * 
	 * @param numReturned
	 *            the size of the array start with
	 * @param allowRepetitiveMotifs
	 *            are repetitive motifs allowed
	 * @param m
	 *            the motif that would have had hits (used for match ambiguity)
	 * @param mf
	 *            MotifFinder data to draw the random sequences from
	 * @return a random array of instances
	 */
	public static Motif[] sampleRandomMotifs(int numReturned, boolean allowRepetitiveMotifs, Motif m, MotifFinder mf) {
		Motif[] result = new Motif[numReturned];
		String seq = mf.getSequence();
		boolean revComp = m.useRevComp();
		for (int i = 0; i < numReturned; i++) {
			String sampleSeq = null;
			// draw random starting indices until the sample contains no
			// delimiter or padding characters.
			do {
				// Rejection sampling: windows touching a '$' gene boundary or '_' padding are
				// redrawn. If no window qualifies, for example when every one is repetitive and
				// repeats are disallowed, this never ends.
				int idx = MoreMath.randomInt(0, seq.length() - m.length());
				sampleSeq = seq.substring(idx, idx + m.length());
			} while (
					// new seq character or linear gene separation, no good, draw again
					(sampleSeq.indexOf('$') >= 0 || sampleSeq.indexOf('_') >= 0) ||
					// if only non-repetitive motifs allowed then must match check
					// otherwise, any motif will do
					(!allowRepetitiveMotifs && MotifUtils.isRepetitive(sampleSeq)));
			
			// At this point, a good sample seq has been found.
			Motif motif = new Motif(sampleSeq, revComp, m
					.getAlphabet());
			result[i] = motif.matchAmbiguity(m);
		}
		return result;
	}

}
