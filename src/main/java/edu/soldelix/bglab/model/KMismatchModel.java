package edu.soldelix.bglab.model;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.motif.MotifUtils;
import edu.soldelix.bglab.motif.ReverseScoreComparator;
import edu.soldelix.bglab.motif.UnknownBaseException;
import edu.soldelix.bglab.util.Binomial;
import edu.soldelix.bglab.util.MoreArrays;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;

/**
 * A {@link CREModel} that matches sequences having no more than a certain
 * number of mismatches from a consensus
 *
 */
public class KMismatchModel implements CREModel {
	
	private int k;
	private Motif m;

	private static final String scoreDataInfo = KMismatchModel.class.getSimpleName() + "->hammingDistance";
	
	/**
	 * Returns the smallest k for which m covers every sequence; 0 for an empty array.
	 */
	private static int getMaxHammingDistance(Motif m, String[] sequences) {
		// Determines the highest hamming distance from m to any sequence in the list
		int k = 0;
		Motif m2;
		for (String sequence : sequences) {
			m2 = new Motif(sequence, false, Alphabet.FULL);
			k = Math.max(k, MotifUtils.hammingDistance(m, m2, true));
		}
		return k;
	}

	public KMismatchModel(Motif m, int k) {
		this.m = m;
		this.k = k;
	}

	public KMismatchModel(String consensus, boolean rc, String[] sequences) {
		m = new Motif(consensus, rc, Alphabet.FULL);
		k = getMaxHammingDistance(m, sequences);
	}

	public KMismatchModel(String seq, int k) {
		m = new Motif(seq, false, Alphabet.FULL);
		this.k = k;
	}

	/**
	 * On a tie, the forward-only motif is kept.
	 */
	public KMismatchModel(String consensus, String[] sequences) {
		// Initialize two Motifs, one for each strand of DNA
		Motif m1 = new Motif(consensus, false, Alphabet.FULL);
		Motif m2 = new Motif(consensus, true, Alphabet.FULL);

		// Their corresponding hamming distances
		int k1 = getMaxHammingDistance(m1, sequences);
		int k2 = getMaxHammingDistance(m2, sequences);

		// Choose the one with the least mismatches
		if (k2 < k1) {
			m = m2;
			k = k2;
		}
		else {
			m = m1;
			k = k1;
		}
	}
	
	/** Estimates the number of sequences within k mismatches of this model's consensus. */
	public double approximateExpansionSize() {
		// Counts every choice of k positions times 4 bases each, times the consensus's own
		// expansions. Example: length 8, k = 2, a consensus expanding to 3 strings gives 28 * 16 *
		// 3 = 1344.
		return Binomial.choose(m.length(), k) * Math.pow(4.0, k) * m.expandAsStrings().length;
	}
	
	public MotifList expandAsMotifList() {
		return new MotifList(m.expandNeighbors(k));
	}

	public String[] expandAsStrings() {
		String[] s;
		Motif[] neighbors = m.expandNeighbors(k);
		// Both strands are listed, then sorted and deduplicated, so a neighbour whose reverse
		// complement is also a neighbour appears once.
		if (m.useRevComp()) {
			s = new String[neighbors.length * 2];
			for (int i = 0; i < neighbors.length; i++)
				s[i] = neighbors[i].getSequence();
			for (int i = 0; i < neighbors.length; i++)
				s[neighbors.length + i] = neighbors[i].getRevCompSequence();
			Arrays.sort(s);
			s = (String[]) MoreArrays.removeDuplicates(s);
		}
		else {
			s = new String[neighbors.length];
			for (int i = 0; i < neighbors.length; i++)
				s[i] = neighbors[i].getSequence();
		}
		return s;
	}

	/** Returns true if and only if the given string is at a hamming distance of
	 * at most k from this model.
	 */
	public boolean generatesString(String s) {
		Motif section = new Motif(s, false, Alphabet.PRIMARY);
		int hamm = MotifUtils.hammingDistance(section, m, true);
		return hamm <= k;
	}

	public Comparator<Motif> getComparator() {
		return new ReverseScoreComparator();
	}

	public MotifList getHits(String seq) {
		int len = m.length();
		HashSet<Motif> hash = new HashSet<>(seq.length());
		for (int i = 0; i <= seq.length() - len; i++) {
			String s = seq.substring(i, i + len);
			try {
				Motif section = new Motif(s, false, Alphabet.PRIMARY);
				if (!hash.contains(section)) {
					int hamm = MotifUtils.hammingDistance(section, m, true);
					if (hamm <= k) {
						// The stored score is the raw mismatch count, unlike scoreString, which
						// divides by length.
						section.setScore(hamm, this.getClass().getSimpleName() + " hamming distance");
						hash.add(section);
					}
				}
			}
			catch (UnknownBaseException e) {
				int idx = s.indexOf('$');
				if (idx >= 0) {
					i += idx;
				}
				else if ((idx = s.indexOf("\\?")) >= 0) {
					i += idx;
				}
			}
		}
		Motif[] result = hash.toArray(new Motif[0]);
		MoreArrays.shuffle(result);
		// Arrays.sort on objects is stable, so hits with equal scores keep their shuffled relative
		// order.
		Arrays.sort(result, getComparator());
		return new MotifList(result);
	}

	/** Gets the number of mismatches allowed by this model. */
	public int getK() {
		return k;
	}

	public String getName() {
		return "KMismatchModel";
	}

	/**
	 * Picks the member of ml whose largest distance to all members is smallest and uses that
	 * distance as k; ties keep the earliest member. An empty list leaves the motif null and k at
	 * Integer.MAX_VALUE.
	 */
	public CREModel newInstanceOf(MotifList ml) {
		
		Motif m1 = null;
		int k = Integer.MAX_VALUE;

		String[] seqs = new String[ml.size()];
		for (int i = 0; i < ml.size(); i++)
			seqs[i] = ml.get(i).getSequence();

		for(int i = 0 ; i < ml.size() ; i++) {
			Motif tempM = ml.get(i);
			int tempK = getMaxHammingDistance(tempM, seqs);
			if (tempK < k) {
				k = tempK;
				m1 = tempM;
			}
		}
		
		return new KMismatchModel(m1, k);
	}

	/** Returns the hamming distance of the given string from this model, divided by the model's length. */
	public Motif.ScoreData scoreString(String s) {
		Motif section = new Motif(s, false, Alphabet.PRIMARY);
		// Example: 2 mismatches on a 10-base consensus give 0.2; lower means closer.
		double score = (double) MotifUtils.hammingDistance(section, m, true) / m.length();
		return new Motif.ScoreData(score, scoreDataInfo);
	}

	/** Sets the number of mismatches allowed by this model. */
	public void setK(int k) {
		this.k = k;
	}

	public void setStringency(double s) {
		// The cast truncates, so 0.25 on a length-10 model gives k = 2.
		setK((int) (s * m.length()));
	}

	@Override
	public String toString() {
		String s = m.getSequence();
		String flag = m.useRevComp() ? "R" : "r";
		return s + "," + flag + "," + k;
	}
}
