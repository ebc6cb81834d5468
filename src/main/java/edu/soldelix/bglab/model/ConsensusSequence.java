/*
 * Adapts a Motif, rebuilt over the full alphabet, to CREModel with exact matching: a string counts
 * only when MotifUtils.hammingDistance to the motif is zero. getHits slides a window of the
 * motif's length along the input, keeps each distinct matching window once, and returns them in
 * shuffled order. scoreString reuses two shared score objects, so scoring is strictly 1.0 or 0.0.
 */
package edu.soldelix.bglab.model;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;
import edu.soldelix.bglab.motif.MotifUtils;
import edu.soldelix.bglab.motif.ScoreComparator;
import edu.soldelix.bglab.motif.UnknownBaseException;
import edu.soldelix.bglab.util.MoreArrays;

import java.util.Comparator;
import java.util.HashSet;

/**
 * Simple wrapper around the {@link Motif} class to implement {@link CREModel}.
 * 
 * @see Motif
 */
public class ConsensusSequence implements CREModel {
	
	private final Motif m;
	
	private static final Motif.ScoreData scoreData_1_0 = new Motif.ScoreData(1.0, ConsensusSequence.class.getSimpleName());
	private static final Motif.ScoreData scoreData_0_0 = new Motif.ScoreData(0.0, ConsensusSequence.class.getSimpleName());
	
	public ConsensusSequence(Motif m) {
		// Only the sequence and reverse-complement flag are carried over; the motif is rebuilt
		// over Alphabet.FULL.
		this(m.getSequence(), m.useRevComp());
	}

	public ConsensusSequence(String seq) {
		this(seq, false);
	}

	public ConsensusSequence(String seq, boolean rc) {
		m = new Motif(seq, rc, Alphabet.FULL);
	}

	public MotifList expandAsMotifList() {
		return new MotifList(m.expand());
	}

	public String[] expandAsStrings() {
		return m.expandAsStrings();
	}

	public boolean generatesString(String s) {
		Motif section = new Motif(s, false, Alphabet.PRIMARY);
		int hamm = MotifUtils.hammingDistance(section, m, true);
		return hamm == 0;
	}

	public Comparator<Motif> getComparator() {
		return new ScoreComparator();
	}

	public MotifList getHits(String seq) {
		int len = m.length();
		HashSet<Motif> hash = new HashSet<>(seq.length());
		// Runs seq.length() - len + 1 windows; an input shorter than the motif gives an empty
		// list.
		for (int i = 0; i <= seq.length() - len; i++) {
			String s = seq.substring(i, i + len);
			try {
				Motif section = new Motif(s, false, Alphabet.PRIMARY);
				if (!hash.contains(section)) {
					if (generatesString(s)) {
						hash.add(section);
					}
				}
			}
			catch (UnknownBaseException e) {
				// Jumps past the '$' in a window that failed to parse; with '$' at offset 3 of
				// window 10, i becomes 13 and the next window starts at 14.
				int idx = s.indexOf('$');
				if (idx >= 0) {
					i += idx;
				}
				else if ((idx = s.indexOf("\\?")) >= 0) {
					i += idx;
				}
			}
		}
		Motif[] arr = hash.toArray(new Motif[0]);
		MoreArrays.shuffle(arr);
		return new MotifList(arr);
	}

	public String getName() {
		return "Consensus";
	}
	
	public String getSequence() {
		return m.getSequence();
	}

	public CREModel newInstanceOf(MotifList ml) {
		return new ConsensusSequence(ml.uniteMotifs(false));
	}

	/** Returns a score of 1.0 if this model generates the string, 0.0 otherwise. */
	public Motif.ScoreData scoreString(String s) {
		Motif.ScoreData scoreData;
		if (generatesString(s))
			scoreData = scoreData_1_0;
		else
			scoreData = scoreData_0_0;
		return scoreData;
	}

	/**
	 * Matching is exact, so stringency has no effect here.
	 */
	public void setStringency(double d) {}

	@Override
	public String toString() {
		String s = m.getSequence();
		String flag = m.useRevComp() ? "R" : "r";
		// For example "ACGT,R" with reverse complement and "ACGT,r" without.
		return s + "," + flag;
	}
	
	public boolean useRevComp() {
		return m.useRevComp();
	}
}
