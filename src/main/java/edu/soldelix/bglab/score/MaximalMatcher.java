/*
 * Measures how much of the sequence covered by hits of a found motif set overlaps the sequence
 * covered by hits of a known set in one finder. The constructor turns every hit into a base range,
 * sorts each side, and merges overlapping ranges into islands. computePhi, getFN and getFP then
 * compare the two island lists through a shared-base count, where phi is shared bases over the
 * union of covered bases.
 */
package edu.soldelix.bglab.score;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.search.FindResults;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.util.Print;
import edu.soldelix.bglab.util.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MaximalMatcher {
  private static final int INIT_SIZE = 100;

  /**
   * Raw hit ranges before merging, one for each hit of each motif.
   */
  private final List<Range> foundRanges = new ArrayList<Range>(INIT_SIZE);
  private final List<Range> knownRanges = new ArrayList<Range>(INIT_SIZE);
  /**
   * Merged islands, set once by generateIslands during construction.
   */
  private List<Range> foundResult;
  private List<Range> knownResult;

  public static double computePhi(MotifList m1, MotifList m2, MotifFinder mf) {
    MaximalMatcher matcher = new MaximalMatcher(m1, m2, mf);
    int shared = matcher.sharedBases();
    // Example: 30 found bases, 20 known bases and 10 shared bases give 10 / (30 + 20 - 10) = 0.25.
    return (double) shared / (matcher.numBases(matcher.foundResult) + matcher.numBases(matcher.knownResult) - shared);
  }

  /**
   * partition holds a half-open pair of start and stop indices into arr. The island takes the left
   * end of its first range and the largest right end among its ranges.
   */
  private static Range mergeRanges (List<Range> arr, Range partition) {
    if (arr.size() == 0) {
      return new Range(-1, -1);
    }
    // The island ends at the furthest right of its ranges.
    int right = arr.get(partition.getLeft()).getRight();
    for (int i = partition.getLeft() + 1; i < partition.getRight(); i++) {
      right = Math.max(right, arr.get(i).getRight());
    }
    return new Range(arr.get(partition.getLeft()).getLeft(), right);
  }

  // Returns the index of the first range that does not overlap the island so far, starting after start
  private static int partition (List<Range> list, int start) {
    // An empty list has no island, so the scan stops at index 0.
    if (list.size() == 0) {
      return 0;
    }

    // The range at start always joins the current island.
    int first = start;
    int islandRight = list.get(start).getRight();
    do {
      Range curr = list.get(start);
      // A range whose left reaches the island's furthest right starts a new island.
      if (start > first && curr.getLeft() >= islandRight) {
        return start;
      }
      islandRight = Math.max(islandRight, curr.getRight());
      start++;
    } while (start < list.size());

    return start;
  }

  public MaximalMatcher(Motif found, Motif known, MotifFinder finder) {
    this(new MotifList(found), new MotifList(known), finder);
  }

  public MaximalMatcher(Motif found, MotifList known, MotifFinder finder) {
    this(new MotifList(found), known, finder);
  }

  public MaximalMatcher(MotifList foundList, MotifList knownList, MotifFinder mf) {
    for (int i=0; i<foundList.size(); i++) {
      Motif m = foundList.get(i);
      FindResults findResults = mf.findResults(m);

      Iterator<Integer> findResultsIterator = findResults.iterator(mf);

      while (findResultsIterator.hasNext()) {
        int hitPos = findResultsIterator.next();
        // Each hit covers motif-length bases starting at its position.
        foundRanges.add(new Range(hitPos, hitPos + m.length()));
      }
    }

    for (int i=0; i<knownList.size(); i++) {
      Motif m = knownList.get(i);
      FindResults findResults = mf.findResults(m);

      Iterator<Integer> findResultsIterator = findResults.iterator(mf);

      while (findResultsIterator.hasNext()) {
        int hitPos = findResultsIterator.next();
        knownRanges.add(new Range(hitPos, hitPos + m.length()));
      }
    }

    // Sorting by Range's natural order must come before island building, which merges only
    // neighbors in list order.
    Collections.sort(foundRanges);
    Collections.sort(knownRanges);

    generateIslands();

    // A side with no hits still has one Range(-1, -1) island from mergeRanges, and a warning is
    // printed for it.
    if ((foundRanges.size() == 0) || (knownRanges.size() == 0)) {
      if (foundRanges.size() == 0) {
        Print.println("WARNING: The following motif or motifList does not occur in the MotifFinder:\n"+foundList);
      }

      if (knownRanges.size() == 0) {
        Print.println("WARNING: The following motif or motifList does not occur in the MotifFinder:\n"+knownList);
      }
      Print.println();
    }
  }

  public double computePhi() {
    int shared = sharedBases();

    return (double) shared / (numBases(foundResult) + numBases(knownResult) - shared);
  }

  private void generateIslands() {
    foundResult = generateIslands(foundRanges);
    knownResult = generateIslands(knownRanges);
  }

  private List<Range> generateIslands(List<Range> arr) {
    int start = 0;
    int stop = 0;

    List<Range> result = new ArrayList<Range>();

    // The loop runs at least once, so an empty list yields one Range(-1, -1).
    do {
      stop = partition(arr, start);
      result.add(mergeRanges(arr, new Range(start, stop)));
      start = stop;
    } while (stop < arr.size());

    return result;
  }

  public double getFN() {
    // No known bases counts as no false negatives.
    if (numBases(knownResult) == 0) {
      return 0;
    }
    // Fraction of known bases not covered by found islands; for example, 20 known bases and 10
    // shared bases give 0.5.
    return 1.0 - (double) sharedBases() / numBases(knownResult);
  }

  /**
   * Fraction of found bases that lie outside known islands; no found bases counts as no false
   * positives.
   */
  public double getFP() {
    int foundBases = numBases(foundResult);
    if (foundBases == 0) {
      return 0;
    }

    return 1.0 - (double) sharedBases() / foundBases;
  }

  private int numBases(List<Range> arr) {
    int sum = 0;

    for (int i = 0; i < arr.size(); i++) {
      sum += arr.get(i).getLength();
    }

    return sum;
  }

  private int sharedBases() {
    int sum = 0;
    int foundIndex = 0;
    int knownIndex = 0;

    // Two-pointer sweep over both sorted island lists. The island that ends first is advanced,
    // because it cannot overlap any later island on the other side, and only positive overlaps add
    // to the sum.
    while (foundIndex < foundResult.size() && knownIndex < knownResult.size()) {
      Range r1 = foundResult.get(foundIndex);
      Range r2 = knownResult.get(knownIndex);

      int overlap = r1.getOverlap(r2);
      if (overlap > 0) {
        sum += overlap;
      }

      if (r1.getRight() < r2.getRight()) {
        foundIndex++;
      } else {
        knownIndex++;
      }
    }

    return sum;
  }

  @Override
  public String toString() {
    String s = "";

    int idx = 0;
    // Pairs the islands by index for display, then lists the leftovers of the longer side.
    while (idx < foundResult.size() && idx < knownResult.size()) {
      s += foundResult.get(idx) + "\t" + knownResult.get(idx++) + "\n";
    }

    while (idx < foundResult.size()) {
      s += foundResult.get(idx++) + "\n";
    }

    while (idx < knownResult.size()) {
      s += "\t" + knownResult.get(idx++) + "\n";
    }

    return s;
  }
}
