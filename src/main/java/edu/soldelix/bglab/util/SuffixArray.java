package edu.soldelix.bglab.util;

import java.util.Arrays;

/**
 * The suffixes of a sequence in sorted order, built by prefix doubling with radix sorts in
 * O(n log n), and searched by binary search.
 */
public class SuffixArray {

	private final String sequence;
	private final int[] array;

	/**
	 * Builds the suffix array of a sequence.
	 * 
	 * @param sequence
	 */
	public SuffixArray(String sequence) {
		this(sequence, build(sequence));
	}

	/**
	 * Adopts a suffix array already built for the sequence, without copying it.
	 * 
	 * @param sequence
	 * @param array
	 */
	public SuffixArray(String sequence, int[] array) {
		this.sequence = sequence;
		this.array = array;
	}

	private static int[] build(String s) {
		int n = s.length();
		int[] sa = new int[n], rank = new int[n], tmp = new int[n];
		int[] cnt = new int[Math.max(n, Character.MAX_VALUE + 1) + 1];
		for (int i = 0; i < n; i++)
			cnt[s.charAt(i)]++;
		for (int c = 1; c < cnt.length; c++)
			cnt[c] += cnt[c - 1];
		for (int i = n - 1; i >= 0; i--)
			sa[--cnt[s.charAt(i)]] = i;
		int classes = 0;
		for (int i = 0; i < n; i++) {
			if (i > 0 && s.charAt(sa[i]) != s.charAt(sa[i - 1]))
				classes++;
			rank[sa[i]] = classes;
		}
		for (int k = 1; classes < n - 1; k <<= 1) {
			// Sort by the second half: suffixes too short to have one come first.
			int p = 0;
			for (int i = n - k; i < n; i++)
				tmp[p++] = i;
			for (int i = 0; i < n; i++)
				if (sa[i] >= k)
					tmp[p++] = sa[i] - k;
			// Stable counting sort by the first half.
			Arrays.fill(cnt, 0, classes + 2, 0);
			for (int i = 0; i < n; i++)
				cnt[rank[i] + 1]++;
			for (int c = 1; c <= classes + 1; c++)
				cnt[c] += cnt[c - 1];
			for (int i = 0; i < n; i++)
				sa[cnt[rank[tmp[i]]]++] = tmp[i];
			tmp[sa[0]] = 0;
			classes = 0;
			for (int i = 1; i < n; i++) {
				int a = sa[i - 1], b = sa[i];
				if (rank[a] != rank[b] || (a + k < n ? rank[a + k] : -1) != (b + k < n ? rank[b + k] : -1))
					classes++;
				tmp[b] = classes;
			}
			System.arraycopy(tmp, 0, rank, 0, n);
		}
		return sa;
	}

	/**
	 * @return the sequence the array indexes
	 */
	public String getSequence() {
		return sequence;
	}

	/**
	 * @return the suffix array itself, the same object on every call
	 */
	public int[] getArray() {
		return array;
	}

	/**
	 * Compares the suffix at pos with the pattern, over the pattern's length only.
	 */
	private int compare(int pos, String pattern) {
		int len = Math.min(pattern.length(), sequence.length() - pos);
		for (int i = 0; i < len; i++) {
			int d = sequence.charAt(pos + i) - pattern.charAt(i);
			if (d != 0)
				return d;
		}
		return len < pattern.length() ? -1 : 0;
	}

	private int bound(String pattern, boolean upper) {
		int lo = 0, hi = array.length;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			int c = compare(array[mid], pattern);
			if (c < 0 || (upper && c == 0))
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}

	/**
	 * @param pattern
	 * @return the first index of the block of suffixes that start with the pattern
	 */
	public int findBegin(String pattern) {
		return bound(pattern, false);
	}

	/**
	 * @param pattern
	 * @return the index past the block of suffixes that start with the pattern; equal to
	 *         findBegin when there is none
	 */
	public int findEnd(String pattern) {
		return bound(pattern, true);
	}

	/**
	 * @param begin
	 * @param end
	 * @return the positions of the suffixes from begin up to end, in suffix order
	 */
	public int[] getHits(int begin, int end) {
		return Arrays.copyOfRange(array, begin, end);
	}

	/**
	 * @param pattern
	 * @return every position where the pattern occurs, in ascending order
	 */
	public int[] find(String pattern) {
		int[] hits = getHits(findBegin(pattern), findEnd(pattern));
		Arrays.sort(hits);
		return hits;
	}
}
