package edu.soldelix.bglab.beam;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifComparator;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.score.MaximalMatcher;
import edu.soldelix.bglab.score.Scorer;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.util.NiceFormatter;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.Stopwatch;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;

/**
 * This class has a bunch of methods that help in figuring out how a particular
 * run of beam compared to known results.
 * 
 */
public class ResultsEvaluator {

	/**
	 * Generates statistics for a run where only one motif is expected. The
	 * given {@link Stopwatch} held the time that the search took, while the
	 * {@link Scorer} should know the related {@link MotifFinder}, and how many
	 * scores have been evaluated. This method assumes that the motif to be
	 * discovered is in one of the first three elements in the given motif
	 * array. That element with the highest phi score is found and the phi score
	 * of that motif is printed to file along with the rank.
	 */
	public static void generateSpecialStats(Motif motifs[], Motif known,
			Stopwatch timer, String filename, Scorer scorer) {
		long millis = timer.getElapsedTimeMillis();
		try {
			final int NUM_SCORED = 3;
			double maxPhi = Double.NEGATIVE_INFINITY;
			Motif bestMotif = null;
			int bestRank = -1;
			Writer out = new BufferedWriter(new FileWriter(new File(filename)));
			// At most the first three motifs; fewer if the array is shorter.
			for (int i = 0; i < NUM_SCORED && i < motifs.length; i++) {
				double phi = scorer.computePhi(motifs[i], known);
				if (phi > maxPhi) {
					maxPhi = phi;
					bestMotif = motifs[i];
					bestRank = i + 1;
				}
			}
			// motifs must be non-empty: motifs[0] throws otherwise, and that is not an
			// IOException. If no phi beats negative infinity, bestMotif is null and bestRank -1.
			out.write(known + "\t" + motifs[0] + "\t" + maxPhi + "\t" + bestMotif
					+ "\t" + bestRank + "\t" + millis + "\t" + scorer.getLookupCount() + "\n");
			out.close();
		} catch (IOException e) {
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Compares the found motifs to the known motifs and writes the resulting
	 * statistics to file.
	 * 
	 * @param comp
	 *            The {@code MotifComparator} used to decide when two motifs
	 *            match. In this case, {@code comp.equals(a,b)} should return
	 *            {@code true} if a and b match and {@code false} otherwise.
	 * @param motifs
	 *            The motifs found by the program.
	 * @param knownMotifs
	 *            The exhaustive list of motifs to find.
	 * @param stopwatch
	 *            A timer that was started at the beginning of program execution
	 *            and stopped when program execution ended.
	 * @param filename
	 *            The resulting stats are written to this file.
	 * @param scorer
	 *            This object holds the motif score and should have a reference
	 *            to the correct <code> MotifFinder </code> object.
	 * @param testVal
	 *            A string representation of the parameters given when the
	 *            program was run, used to help differentiate between many runs.
	 */
	public static void generateStats(final MotifComparator comp,
			final Motif[] motifs, final Motif[] knownMotifs,
			final Stopwatch stopwatch, final String filename,
			final Scorer scorer, final String testVal) throws IOException {
		String time = stopwatch.getElapsedTime();
		RankedMotifPair[] rankedMotifs = ResultsEvaluator.scoreKnownMotifs(
				motifs, knownMotifs, comp, scorer);
		String sfx = "";
		int lowestRank = -1, matches = 0, numFound = 0;
		double worstScore = -1, FP, RFP, FN, RFN;

		// rankedMotifs is sorted by rank, so unmatched pairs (rank Integer.MAX_VALUE) come last
		// and the loop stops at the first. Example: 4 known motifs matched at ranks 1, 3 and 6
		// plus one unmatched give matches 3, lowestRank 6, numFound 2.
		for (int i = 0; i < rankedMotifs.length; i++) {
			// the RankedMotifPair constructor uses Integer.MAX_VALUE to
			// indicate that no match was found, so find the
			// first occurrence of this.
			if (rankedMotifs[i].rank == Integer.MAX_VALUE) {
				matches = i;
				if (i == 0)
					lowestRank = Integer.MAX_VALUE;
				else
					lowestRank = rankedMotifs[i - 1].rank;
				// Ends the loop.
				i = rankedMotifs.length;
			} else {
				matches++;
				lowestRank = rankedMotifs[i].rank;
				// A match counts as found only if its rank is within the number of known motifs.
				if (lowestRank <= rankedMotifs.length) {
					numFound++;
					rankedMotifs[i].setFound(true);
				}
			}
		}

		// knownMotifs must be non-empty, or this index throws. For an unmatched last pair this is
		// the known motif's own score.
		worstScore = rankedMotifs[rankedMotifs.length - 1].motif.getScore();
		FP = ResultsEvaluator.scoreFalsePositives(motifs, knownMotifs, comp,
				Integer.MAX_VALUE);
		// RFP looks only at the top knownMotifs.length found motifs; FP looks at all of them.
		RFP = ResultsEvaluator.scoreFalsePositives(motifs, knownMotifs, comp,
				rankedMotifs.length);
		Print.println("RFP:" + RFP);
		// With the example above, FN = 1/4 = 0.25 and RFN = 2/4 = 0.5.
		FN = (double) (rankedMotifs.length - matches) / rankedMotifs.length;
		RFN = (double) (rankedMotifs.length - numFound) / rankedMotifs.length;
		// These recover the matched known count and the matching found count: 4 known with FN 0.25
		// give 3. The int cast truncates, so rounding error can drop one. If ithreshold is 0 the
		// ratio is Infinity, or NaN when mthreshold is 0 too.
		int ithreshold = (int) (knownMotifs.length * (1 - FN));
		int mthreshold = (int) (motifs.length * (1 - FP));

		sfx += "Time:\t" + testVal + "\t" + time + "\n";
		sfx += "LowestRank:\t" + testVal + "\t" + lowestRank + "\n";
		sfx += "WorstScore:\t" + testVal + "\t" + worstScore + "\n";
		sfx += "RestrictedFP:\t" + testVal + "\t" + RFP + "\n";
		sfx += "RestrictedFN:\t" + testVal + "\t" + RFN + "\n";
		sfx += "FalsePositives:\t" + testVal + "\t" + FP + "\n";
		sfx += "FalseNegatives:\t" + testVal + "\t" + FN + "\n";
		sfx += "OverlapRatio:\t" + testVal + "\t"
				+ ((double) mthreshold / ithreshold);

		BufferedWriter out = new BufferedWriter(new FileWriter(new File(
				filename)));
		out.write("LINE\t" + RankedMotifPair.getHeader() + "\tPHI"
				+ "\tLENGTH\tAMB_FAC" + "\n");
		for (int i = 0; i < rankedMotifs.length; i++) {
			// Unmatched rows hold the known motif in both fields, so their phi is the known motif
			// against itself.
			out.write("motif" + i + "\t" + rankedMotifs[i] + "\t"
					+ scorer.computePhi(rankedMotifs[i].motif,
							rankedMotifs[i].knownMotif) + "\t"
					+ rankedMotifs[i].knownMotif.length() + "\t"
					+ rankedMotifs[i].knownMotif.getAmbiguousFactor() + "\n");
		}
		out.write("\n" + sfx +"\n");
		out.close();
	}

	/**
	 * Returns the false positive rate, given the list of known motifs and the
	 * found motifs.
	 * 
	 * @param motifs
	 *            The motifs found.
	 * @param knownMotifs
	 *            The motifs that are expected.
	 * @param comp
	 *            The comparator is used to decide when two motifs match.
	 * @param lowestRank
	 *            Only this many motifs are considered.
	 * 
	 */
	public static double scoreFalsePositives(final Motif[] motifs,
			final Motif[] knownMotifs, final MotifComparator comp,
			final int lowestRank) {
		double total;
		int hits = 0;
		Print.println();
		// Counts found motifs within the first lowestRank that match any known motif; each counts
		// once.
		for (int i = 0; i < motifs.length && i < lowestRank; i++) {
			for (int j = 0; j < knownMotifs.length; j++) {
				if (comp.equals(motifs[i], knownMotifs[j])) {
					hits++;
					// Stops the inner loop after the first match.
					j = knownMotifs.length;
				}
			}
		}

		if (lowestRank == Integer.MAX_VALUE)
			total = motifs.length;
		else
			total = Math.min(motifs.length,lowestRank);
		
		Print.println(hits + "\t" + total + "\t" + lowestRank);
		// Example: 10 motifs, lowestRank 4, 3 hits give 1 - 3/4 = 0.25. total is a double, so the
		// division is not truncated; with no motifs it is 0 and the result is NaN.
		return 1 - hits / total;
	}

	/**
	 * Pairs each known motif with the first found motif that matches it and
	 * the rank of that found motif, and returns the results array sorted by
	 * this rank.
	 * 
	 * @param motifs
	 *            the found motifs
	 * @param knownMotifs
	 *            the known motifs
	 * @param comp
	 *            the object used to determine when two motifs are
	 *            near-equivalent motifs.
	 * @param scorer
	 *            this object is needed to score each of the found motifs.
	 * @return the <code>RankedMotifPair</code>s give the rank of each known motif and
	 *         the found motif that matches that known motif
	 */
	public static RankedMotifPair[] scoreKnownMotifs(final Motif[] motifs,
			final Motif[] knownMotifs, final MotifComparator comp,
			final Scorer scorer) {
		// Sorts the caller's array in place.
		Arrays.sort(knownMotifs);
		RankedMotifPair[] rankedMotifs = new RankedMotifPair[knownMotifs.length];
		for (int i = 0; i < knownMotifs.length; i++) {
			int j;
			try {
				// A scoring failure is reported with the motif and rethrown unchecked.
				scorer.setScore(knownMotifs[i]);
				j = 0;
			} catch (Exception e) {
				System.err.println("problem motif: " + knownMotifs[i]);
				System.err.println(e.getMessage());
				throw new RuntimeException(e);
			}
			while (j < motifs.length) {
				// j is incremented in the test, so on a match it is the 1-based rank of the found
				// motif.
				if (comp.equals(motifs[j++], knownMotifs[i])) {
					// Scored before cloning so the copy carries the score. One found motif may be
					// paired with several known motifs.
					scorer.setScore(motifs[j - 1]);
					rankedMotifs[i] = new RankedMotifPair(
							(Motif) motifs[j - 1].clone(), 
							(Motif) knownMotifs[i].clone(),
							j);
					// Ends the while loop and marks this known motif as matched.
					j = Integer.MAX_VALUE;
				}
			}
			if (j != Integer.MAX_VALUE) {
				// No match: the known motif, uncloned, fills both fields, with rank
				// Integer.MAX_VALUE.
				rankedMotifs[i] = new RankedMotifPair(knownMotifs[i],
						knownMotifs[i], Integer.MAX_VALUE);
			}
		}
		// Sorts by rank with unmatched pairs last; generateStats depends on this order.
		Arrays.sort(rankedMotifs);
		return rankedMotifs;
	}

	/**
	 * Computes the phi scores of the found motifs against the known motif and
	 * writes a summary to the given writer.
	 * 
	 * @param motifs
	 *            Found motifs, either a <code>Motif[]</code> or a
	 *            <code>MotifList[]</code>
	 * @param known
	 *            Motif to match, either a <code>Motif</code> or a
	 *            <code>MotifList</code>
	 * @param scorer
	 *            Scores motifs
	 * @param numScored
	 *            Max number of found motifs to check competitively
	 * @param out
	 *            Used to output results; may be <code>null</code>
	 * @param source
	 *            Tells where the found motifs came from
	 * @return The motif list with the highest competitive phi value
	 */
	public static MotifList summarizePhis(final Object[] motifs, final Object known,
			final Scorer scorer, final int numScored, final BufferedWriter out,
			final String source) throws IOException {
		// No found motifs: returns an empty list and writes nothing.
		if (motifs.length == 0) {
			return new MotifList();
		}

		MotifList knownList = new MotifList();
		if (known instanceof Motif) {
			knownList.add((Motif)known);
		} else if (known instanceof MotifList) {
			knownList = (MotifList)known;
		} else {
			throw new IllegalArgumentException(""+known+" is not a valid item. Must be either a motif or "+"a MotifList");
		}
		
		MotifList[] founds; 
		// Checks the array's runtime type, so an Object[] holding MotifLists is rejected.
		if (motifs instanceof MotifList[]) {
			founds = (MotifList[])motifs;
		} else if (motifs instanceof Motif[]) {
			founds = new MotifList[ motifs.length ];
			for (int i = 0; i < motifs.length; i++) 
				founds[i] = new MotifList((Motif)motifs[i]);
		} else {
			throw new IllegalArgumentException("The motifs array given is not a valid item. Must be either a motif[] or a MotifList[]");
		}

		if (out != null) out.write("\n" + source + ":\n");
		// best motif and similarity score
		int bestRank = 0;
		MotifFinder finder = scorer.getMotifFinder();
		if (out != null) out.write("TYPE\tREG_SIZE\tSIG\tFOUND\tSIG\tKNOWN\tPHI\tFP\tFN\n");
		MotifList bestCompetitiveMotifList = new MotifList();
		double bestCompetitivePhi = Double.NEGATIVE_INFINITY;
		// The first numScored lists get the competitive MaximalMatcher phi; bestRank is 1-based.
		for (int i = 0; i < founds.length && i < numScored; i++) {
			MaximalMatcher mm = new MaximalMatcher(founds[i], knownList,
					finder);

			double phi = mm.computePhi();
			if (phi > bestCompetitivePhi) {
				bestCompetitiveMotifList = founds[i];
				bestCompetitivePhi = phi;
				bestRank = i + 1;
			}
			if (out != null) {
				out.write(
						source
						+ (i + 1)
						+ "\t"
						+ scorer.getMotifFinder().getGeneCount()
						+ "\t"
						+ founds[i] + "\t"
						+ "\t"
						+ knownList.uniteMotifs() + "\t"
						+ NiceFormatter.format(phi) + "\t"
						+ NiceFormatter.format(mm.getFP()) + "\t"
						+ NiceFormatter.format(mm.getFN()) + "\n");
			}
		}

		MotifList bestMotifList = bestCompetitiveMotifList;
		double bestPhi = bestCompetitivePhi;
		// The rest use scorer.computePhi, skipping empty lists, and start from the competitive
		// best, so bestRank and bestPhi may come from either stage.
		for (int i = numScored; i < founds.length; i++) {
			if (founds[i].size() <= 0)
				continue;
			double phi = scorer.computePhi(founds[i], knownList);
			if (phi > bestPhi) {
				bestMotifList = founds[i];
				bestPhi = phi;
				bestRank = i + 1;
			}
		}
		MaximalMatcher mm = new MaximalMatcher(bestMotifList, knownList,
				finder);

		// bestRank stays 0 if no list beat negative infinity.
		if (out != null) out.write(source
				+ " best match:\t"
				+ bestRank
				+ "\t"
				+ bestMotifList + "\t" + NiceFormatter.format(bestPhi) + "\t"
				+ NiceFormatter.format(mm.getFP()) + "\t"
				+ NiceFormatter.format(mm.getFN()) + "\n");
		
		// Only the competitive best is returned, with its score replaced by its phi; the list is
		// one of founds, so the caller's object changes. With numScored at or below 0 this is an
		// empty list scored negative infinity.
		bestCompetitiveMotifList.setScore(bestCompetitivePhi);
		return bestCompetitiveMotifList;
	}

}
