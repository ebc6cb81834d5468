package edu.soldelix.bglab.util;

public class Range implements Comparable<Range> {

	private final int left;
	private final int right;

	/**
	 * left must not exceed right. Equal ends give a zero-length range.
	 */
	public Range(int left, int right) {
		if (left > right)
			throw new IllegalArgumentException("left (" + left
					+ ")cannot be greater than right (" + right + ")");
		this.left = left;
		this.right = right;
	}

	/**
	 * Range with smaller left value is thought of as less than a range with
	 * greater left value. Ranges with equal left values are ordered by their
	 * right values.
	 */
	@Override
	public int compareTo(Range r) {
		if (r.left == this.left)
			return this.right - r.right;
		else
			return this.left - r.left;
	}

	public int getLeft() {
		return this.left;
	}

	/**
	 * right - left, so (2,5) has length 3.
	 */
	public int getLength() {
		return this.right - this.left;
	}

	public int getMiddle() {
		// Integer division rounds toward zero, so (1,4) gives 2.
		return (this.right + this.left) / 2;
	}

	public int getOverlap(Range r) {
		// Ranges that only touch or do not meet give 0, e.g. (0,5) and (5,10).
		return Math.max(0, Math.min(r.right, this.right)
				- Math.max(r.left, this.left));

	}

	public int getRight() {
		return this.right;
	}

	@Override
	public String toString() {
		return "(" + this.left + "," + this.right + ")";
	}
}
