package edu.soldelix.bglab.motif;

import edu.soldelix.bglab.util.Binnable;
import edu.soldelix.bglab.util.MoreArrays;
import edu.soldelix.bglab.util.NiceFormatter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Ordering uses the score only, highest first, while equality compares the motifs in order and
 * ignores the score.
 */
public class MotifList implements Binnable, Cloneable, Comparable<MotifList> {
	public static final String MOTIF_DELIMITER = "|";
	
	private ArrayList<Motif> list;
	private double score;
	
	/**
	 * Initializes the motif list to be empty and with a score of 0.0.
	 */
	public MotifList() {
		list = new ArrayList<Motif>();
	}
	
	/**
	 * Initializes the motif list to be empty and with a score of 0.0.
	 */
	public MotifList(int n) {
		// n sets only the initial capacity; the list starts empty.
		list = new ArrayList<Motif>(n);
	}
	
	/**
	 * Creates a MotifList containing one motif, with a score equal to the motif's score.
	 */
	public MotifList(Motif m) {
		list = new ArrayList<Motif>();
		add(m);
		score = m.getScore();
	}
	
	/**
	 * Creates MotifList with the same contents as the given array.  Note that the score must be
	 * updated manually.
	 */
	public MotifList(Motif[] m) {
		list = new ArrayList<Motif>(m.length);
		for (Motif motif : m) {
			add(motif);
		}
	}
	
	public void add(Motif m) {
		list.add(m);
	}
	
	public double avgLength() {
		double length = 0.0;
		for (int i = 0; i < size(); i++) {
			length += get(i).length();
		}
		// An empty list gives 0.0 / 0, which is NaN.
		return length / size();
	}
	
	/**
	 * Creates a complete clone of the list and its motifs (but
	 * not any structures that the motifs contain by reference).
	 */
	public Object clone() {
		MotifList ml = null;
		try {
			ml = (MotifList)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("MotifList.clone() has gone insane.", e);
		}
		// super.clone() copies the list reference, so a fresh list of cloned motifs is needed or
		// both lists would share elements; the score comes across through super.clone().
		ml.list = new ArrayList<Motif>(this.size());
		for (int i = 0; i < this.size(); i++) {
			ml.list.add((Motif)this.get(i).clone());
		}
		return ml;
	}

	public int compareTo(MotifList ml) {
		// Lists with equal scores compare as 0 even when their motifs differ.
		if (score < ml.score) {
			return 1;				//sort into decreasing order
		}
		else if (score == ml.score) {
			return 0;
		}
		else {
			return -1;
		}
	}
	
	public boolean equals(Object o) {
		// Element-wise and order-sensitive; the score plays no part.
		MotifList ml = (MotifList)o;
		if (ml.size() != this.size()) {	return false; }
		for (int i = 0; i < this.size(); i++) {
			if (!ml.get(i).equals(this.get(i))) {
				return false;
			}
		}
		return true;
	}
	
	public Motif get(int i) {
		return list.get(i);
	}
	
	public double getScore() {
		return score;
	}
	
	public String getSequence() {
		String s = "";
		for (int i = 0; i < size() - 1; i++) {
			s += get(i).getFlaggedSequence() + MOTIF_DELIMITER;
		}
		// The last motif has no trailing delimiter: three motifs give "a|b|c", and an empty list
		// gives "".
		if (size() > 0) { s += get(size() - 1).getFlaggedSequence(); }
		return s;
	}
	
	public double getValue() {
		return score;
	}
	
	public int hashCode() {
		return getSequence().hashCode();
	}

	public boolean isEmpty() {
		return list.isEmpty();
	}
	
	public void removeDuplicates() {
		Motif[] motifs = new Motif[this.size()];
		this.list.toArray(motifs);
		// The list is rebuilt in sequence order, so the original order is lost.
		Arrays.sort(motifs, new SequenceComparator());
		motifs = (Motif[]) MoreArrays.removeDuplicates(motifs);
		list.clear();
		for (Motif motif : motifs) {
			add(motif);
		}
	}
	
	public void set(int i, Motif m) {
		list.set(i, m);
	}
	
	public void setScore(double s) {
		score = s;
	}
	
	public int size() {
		return list.size();
	}
	
	public Motif[] toArray() {
		return list.toArray(new Motif[0]);
	}
	
	public String toString() {
		return NiceFormatter.format(score) + "\t" + getSequence();
	}
	
	/**
	 * This merge expects both lists sorted by decreasing motif score. Equal scores are ordered by
	 * flagged sequence. An equal pair is caught only when both sit at the heads of their lists,
	 * and the copy from m is the one kept.
	 */
	public MotifList unionWith(MotifList m) {
		MotifList ml = new MotifList(this.size() + m.size());
		int i = 0, j = 0;
		while (i < size() && j < m.size()) {
			if (get(i).getScore() > m.get(j).getScore()) {
				ml.add(get(i++));
			}
			else if (get(i).getScore() < m.get(j).getScore()) {
				ml.add(m.get(j++));
			}
			else {
				if (get(i).equals(m.get(j))) {
					i++;	//ignore duplicate
					continue;
				}
				if (get(i).getFlaggedSequence().compareTo(m.get(j).getFlaggedSequence()) < 0) {
					ml.add(get(i++));
				}
				else {
					ml.add(m.get(j++));
				}
			}
		}
		//one of the above lists was exhausted; add the remainder of the other
		while (i < size()) {
			ml.add(get(i++));
		}
		while (j < m.size()) {
			ml.add(m.get(j++));
		}
		return ml;
	}
	
	/**
	 * Unites and strips all of the motifs in this list.  The result inherits the list's score,
	 * assuming the there is a "MotifList" entry in the list of motif sources.
	 */
	public Motif uniteMotifs() {
		return uniteMotifs(true);
	}
	
	/**
	 * Unites and (optionally) strips all of the motifs in this list.  The result inherits the list's score,
	 * assuming the there is a "MotifList" entry in the list of motif sources.
	 */
	public Motif uniteMotifs(boolean strip) {
		// An empty list throws here. With one element, a copy of it is stripped and rescored.
		Motif result = (Motif) get(0).clone();
		for (int i = 1; i < size(); i++) {
			result = result.unionWith(get(i));
		}
		if (strip) { result.stripNs(); }
		// The score is recorded under the source name "MotifList".
		result.setScore(score, MotifList.class.getSimpleName());
		return result;
	}

}
