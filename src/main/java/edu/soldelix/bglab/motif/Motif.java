package edu.soldelix.bglab.motif;

import edu.soldelix.bglab.util.Binnable;
import edu.soldelix.bglab.util.MoreArrays;
import edu.soldelix.bglab.util.MoreMath;
import edu.soldelix.bglab.util.NiceFormatter;

import java.io.Serializable;
import java.util.Arrays;
import java.util.regex.Pattern;

public class Motif implements Binnable, Cloneable, Comparable<Motif>, Serializable {

    /**
     * This is a cache of the last expansion done on a Motif. It only keeps
     * track of the most recent expansion done by each thread across every Motif instance. It
     * prevents expansion computation from being performed by multiple
     * expandAsStrings() calls on the same Motif.
     */
    private static final ThreadLocal<LastExpansion> lastExpansion = ThreadLocal.withInitial(LastExpansion::new);

    /**
     * Single-entry cache of one thread, shared by every Motif, keyed by flagged sequence. Motifs with the same
     * flagged sequence (a sequence and its reverse complement when both use revComp) share one
     * entry, and any new expansion evicts the previous one.
     */
    private static class LastExpansion {

        private String[] expansion = null;
        private String flaggedSequence = null;

        public LastExpansion() {
        }

        public String[] getExpansion() {
            return expansion;
        }

        public String getFlaggedSequence() {
            return flaggedSequence;
        }

        public void set(String flaggedSequence, String[] expansion) {
            this.flaggedSequence = flaggedSequence;
            this.expansion = expansion;
        }
    }

    /**
     * Orders ascending by score, the opposite of Motif.compareTo, which puts high scores first.
     */
    public static class ScoreData implements Comparable<ScoreData> {

        public double score;
        public String scorerInfo = "";

        public ScoreData(double score, String scoreInfo) {
            // The count is static across all ScoreData instances, so the message appears at every
            // 1000th construction program-wide.
            scoreDataInstantiationCounter++;
            if (scoreDataInstantiationCounter % 1000 == 0) {
                System.out.println("scoreDataInstantiationCounter: " + scoreDataInstantiationCounter);
            }
            this.score = score;
            this.scorerInfo = scoreInfo;
        }

        @Override
        public int compareTo(ScoreData o) {
            return Double.compare(score, o.score);
        }

        @Override
        public String toString() {
            return NiceFormatter.format(score) + ": " + scorerInfo;
        }
    }

    public static final boolean LEFT = false;

    public static final double MIN_COVERAGE = 0.5;

    public static final int MIN_RANDOM_LENGTH = 5;

    public static final double PRIMARY_BASE_PROBABILITY = 0.8;

    public static final boolean PRINT_REV_COMP_ALPH_LAST = true;

    public static final boolean RIGHT = !LEFT;

    public static final String SEPARATOR = ",";

    private static final long serialVersionUID = 1;

    /**
     * Returns the number of ambiguous bases in the given sequence.
     *
     * @param sequence the sequence
     * @param alf its motif alphabet
     * @return the number of ambiguous bases in the given sequence
     */
    public static int ambiguousBaseCountOf(String sequence, Alphabet alf) {
        int count = 0;
        for (int i = 0; i < sequence.length(); i++) {
            if (alf.isAmbiguous(sequence.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the ambiguous factor of the given sequence.
     *
     * @param seq the sequence
     * @param alf its motif alphabet
     * @return the ambiguous factor of the given sequence
     */
    public static double ambiguousFactorOf(String seq, Alphabet alf) {
        // Base-4 log of the expansion count per base: 0 for a fully unambiguous sequence, 1 if
        // every base covers all four. Example: length 4 with 16 expansions gives log4(16) / 4 = 2
        // / 4 = 0.5. An empty sequence gives 0 / 0, which is NaN.
        return Math.log(expansionCountOf(seq, alf)) / Math.log(4) / seq.length();
    }

    /**
     * Returns the number of unambiguous sequences contained in this sequence
     * (exact complements are only counted once).
     *
     * @param sequence the sequence
     * @return the number of unambiguous sequences contained in this sequence
     * (exact complements are only counted once)
     */
    public static long expansionCountOf(String sequence, Alphabet alf) {
        // Product of the per-base expansion sizes. Example: bases covering 2 and 4 nucleotides
        // give 8. An empty sequence gives 1. Long ambiguous sequences can exceed the long range.
        long count = 1;
        for (int i = 0; i < sequence.length(); i++) {
            count *= alf.expansionOf(sequence.charAt(i)).length;
        }
        return count;
    }

    public static int getNCount(String seq) {
        int count = 0;
        for (int i = 0; i < seq.length(); i++) {
            if (Alphabet.isN(seq.charAt(i))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each base matches a uniform random nucleotide with probability (its expansion size) / 4.
     * Example: sizes 1 and 2 give 0.25 * 0.5 = 0.125.
     */
    public static double getProbablityOfMatch(String range, Alphabet alf) {
        double p = 1;
        for (int i = 0; i < range.length(); i++) {
            p *= alf.expansionOf(range.charAt(i)).length / 4.;
        }
        return p;
    }

    /**
     * Creates a random motif of default minimum length and given maximum length.
     *
     * @param maxLength the maximum length
     * @param revComp whether ambiguous bases should have a reverse complement
     * @param alf the alphabet
     * @return a random motif of given maximum length
     * @see #makeRandomMotif(int,int,boolean,Alphabet)
     * @see #MIN_RANDOM_LENGTH
     */
    public static Motif makeRandomMotif(int maxLength, boolean revComp, Alphabet alf) {
        return makeRandomMotif(MIN_RANDOM_LENGTH, maxLength, revComp, alf);
    }

    /**
     * Creates a random motif of given minimum length and maximum length.
     *
     * @param minLength the minimum length
     * @param maxLength the maximum length
     * @param revComp whether ambiguous bases should have a reverse complement
     * @param alf the alphabet
     * @return a random motif of given minimum and maximum length
     */
    public static Motif makeRandomMotif(int minLength, int maxLength, boolean revComp, Alphabet alf) {
        // Length is uniform over [minLength, maxLength] inclusive. Example: 5 and 8 give (int)(4 *
        // [0,1)) in 0..3, plus 5.
        int length = (int) ((maxLength - minLength + 1) * Math.random()) + minLength;
        char[] seq = new char[length];
        for (int i = 0; i < length; i++) {
            seq[i] = alf.getRandomChar(PRIMARY_BASE_PROBABILITY);
        }
        return new Motif(new String(seq), revComp, alf);
    }

    /**
     * Created a random motif with a minimum length, a maximum length and an
     * average ambiguous factor in between the provided values.
     *
     * @param minLength minimum length
     * @param maxLength maximum length
     * @param minAmb minimum ambiguous factor
     * @param maxAmb maximum ambiguous factor
     * @param revComp true if the reverse complement should be used
     * @param alf the alphabet used
     * @return a random motif
     */
    public static Motif makeRandomMotif(int minLength, int maxLength, double minAmb, double maxAmb, boolean revComp, Alphabet alf) {
        int length = (int) ((maxLength - minLength + 1) * Math.random()) + minLength;
        char[] seq = new char[length];
        double amb;
        double meanAmb = (minAmb + maxAmb) / 2;
        // Redraws the whole sequence until its ambiguous factor lies within [minAmb, maxAmb]
        // inclusive. A range that no draw can reach never ends the loop.
        do {
            for (int i = 0; i < length; i++) {
                seq[i] = alf.getRandomChar(meanAmb);
            }
            amb = ambiguousFactorOf(new String(seq), alf);
        } while (amb < minAmb || amb > maxAmb);

        return new Motif(new String(seq), revComp, alf);
    }

    /**
     * Returns a Motif from a motif search printout (i.e., from the
     * getFlaggedSequence() method).
     *
     * @param s the String to parse
     * @return a Motif from a motif search printout (i.e., from the
     * getFlaggedSequence() method)
     */
    public static Motif parseMotif(String s, Alphabet alf) {
        return parseMotif(s, alf, false);
    }

    /**
     * Returns a Motif from a motif search printout (i.e., from the
     * getFlaggedSequence() method).
     *
     * @param s the String to parse
     * @param useSequenceAsFlaggedRepresentation instead of the natural order,
     * base_for,base_rev form, the sequence is kept in the exact form as read
     * with only its flag changed. If the flag is set in accordance with the
     * stored revComp boolean then the sequence is returned as read.
     * @return a Motif from a motif search printout (i.e., from the
     * getFlaggedSequence() method)
     */
    public static Motif parseMotif(String s, Alphabet alf, boolean useSequenceAsFlaggedRepresentation) {
        // Expected form is "sequence,flag", as written by initialize(). Only the first two
        // comma-separated fields are read.
        String[] sequenceAndFlag = s.split(SEPARATOR);

        String parsedSequence = sequenceAndFlag[0].toLowerCase();
        // With no flag field, the motif defaults to "R", meaning reverse complement on. The flag
        // check is case-sensitive, and any other flag text throws.
        String flagSeq = sequenceAndFlag.length < 2 ? "R" : sequenceAndFlag[1];
        boolean flag;

        if (flagSeq.equals("r")) {
            flag = false;
        } else if (flagSeq.equals("R")) {
            flag = true;
        } else {
            throw new IllegalArgumentException(s
                    + " does not have a valid flag.");
        }

        Motif parsedMotif = new Motif(parsedSequence, flag, alf);

        // The constructor may have chosen the reverse complement as the representative. This keeps
        // the text as read instead; hashCode still follows the representative.
        if (useSequenceAsFlaggedRepresentation && !parsedMotif.flaggedSequence
                .startsWith(parsedSequence)) {
            parsedMotif.flaggedSequence = parsedSequence + SEPARATOR + flagSeq;
        }

        return parsedMotif;
    }

    /**
     * Returns the probability of this pattern complex occurring in a random
     * string according to the uniform distribution (Meaning that 1 == 25%
     * probability).
     *
     * @param seq the sequence
     * @param alf its motif alphabet
     * @return the probability of this pattern complex occurring in a random
     * string according to the uniform distribution (Meaning that 1 == 25%
     * probability)
     */
    public static double probabilityOf(String seq, Alphabet alf) {
        // Same value as getProbablityOfMatch, computed as count / 4^length. Example: length 3 with
        // 4 expansions gives 4 / 64 = 0.0625.
        double totalPossibilities = Math.pow(4, seq.length());
        long accountedForPossibilities = expansionCountOf(
                seq, alf);
        return accountedForPossibilities / totalPossibilities;
    }

    /**
     * Reverses the order as well as complementing each base, so the result reads 5' to 3' on the
     * other strand.
     */
    private static String revCompOf(String s, Alphabet alf) {
        StringBuilder result = new StringBuilder(s.length());
        for (int i = s.length() - 1; i >= 0; i--) {
            char base = s.charAt(i);
            result.append(alf.complementOf(base));
        }
        return result.toString();
    }

    public static String sequenceRegExOf(String sequence, Alphabet alf) {
        String strippedNSequence = stripNsFrom(sequence);
        StringBuilder sb = new StringBuilder();
        char[] expansion;
        for (char c : strippedNSequence.toCharArray()) {
            expansion = alf.expansionOf(c);
            // Bases with a single expansion are appended literally; ambiguous bases become a
            // character class.
            if (expansion.length == 1) {
                sb.append(expansion);
            } else {
                sb.append('[').append(expansion).append(']');
            }
        }
        return sb.toString();
    }

    public static Pattern sequenceRegExPatternOf(String sequence, Alphabet alf) {
        return Pattern.compile(sequenceRegExOf(sequence, alf));
    }

    /**
     * Only lowercase 'n' is stripped, and only at the ends; internal n's stay. An all-n sequence
     * becomes the empty string.
     */
    private static String stripNsFrom(String seq) {
        int start = 0;
        int end = seq.length();
        while (start < seq.length()
                && seq.charAt(start) == Alphabet.N) {
            start++;
        }
        while (end > start
                && seq.charAt(end - 1) == Alphabet.N) {
            end--;
        }
        return seq.substring(start, end);
    }

    /**
     * The alphabet of this motif.
     */
    private final Alphabet alf;

    /**
     * The name of the algorithm used to generate this motif (may be null);
     */
    private String algorithm;

    /**
     * Recomputed whenever the sequence or the reverse complement flag changes.
     */
    private String flaggedSequence;

    /**
     * Whether to search this motif's reverse complement as well for this motif.
     */
    private boolean revComp;
    /**
     * Static fields initialize in textual order. This constructor bumps
     * scoreDataInstantiationCounter first, then the counter's own initializer resets it to 0, so
     * this instance is never counted. Its NEGATIVE_INFINITY score makes unscored motifs sort last
     * under compareTo.
     */
    public static final ScoreData defaultScoreData = new ScoreData(Double.NEGATIVE_INFINITY, "default from Motif");

    /**
     * Allows for a score to be attached to this motif when used by functions.
     */
    private double score = defaultScoreData.score;
    private String scoreInfo = defaultScoreData.scorerInfo;

    private String sequence;

    /**
     * Counts ScoreData instantiations; the count is printed every 1000.
     */
    private static long scoreDataInstantiationCounter = 0;

    /**
     * Initializes the motif with the given sequence and reverse complement
     * setting.
     *
     * @param seq the sequence
     * @param rc whether to use the reverse complement of this sequence
     */
    public Motif(String seq, boolean rc, Alphabet alphabet) {
        // revComp and alf must be set before setSequence, because initialize() reads the flag and
        // revCompOf uses the alphabet. With sequence still null, setSequence always runs
        // initialize() here.
        revComp = rc;
        alf = alphabet;
        setSequence(seq);
    }

    /**
     * direction RIGHT (true) appends to the 3' end; LEFT prepends.
     */
    public Motif addBase(char base, boolean direction) {
        Motif m = (Motif) clone();
        if (direction) {
            m.setSequence(sequence + base);
        } else {
            m.setSequence(base + sequence);
        }
        return m;
    }

    /**
     * Result always has seq1's length. When lengths differ, every offset of the shorter sequence
     * inside the longer is tried, keeping the union with the fewest expansions.
     */
    private String bestUnionOf(char[] seq1, char[] seq2) {
        String best = unionOf(seq1, 0, seq2, 0, Math.min(seq1.length,
                seq2.length));

        if (seq1.length < seq2.length) { // we need to compare offset positions
            String maybe;
            for (int i = 1; i <= seq2.length - seq1.length; i++) {
                maybe = unionOf(seq1, 0, seq2, i, seq1.length);
                // Strict comparison, so on a tie the lowest offset wins.
                if (expansionCountOf(maybe) < expansionCountOf(best)) {
                    best = maybe;
                }
            }
        } else if (seq1.length > seq2.length) {
            String maybe;
            for (int i = 1; i <= seq1.length - seq2.length; i++) {
                maybe = unionOf(seq1, i, seq2, 0, seq2.length);
                if (expansionCountOf(maybe) < expansionCountOf(best)) {
                    best = maybe;
                }
            }
        }
        return best;
    }

    @Override
    public Object clone() {
        Motif m = null;
        try {
            m = (Motif) super.clone();
        } catch (CloneNotSupportedException e) {

            throw new RuntimeException("Motif.clone() has gone insane.", e);
        }
        return m;
    }

    /**
     * Compares on the inverse of the score (high scores are lesser).
     *
     * @param m the former Motif
     * @return a value indicating the sort order between this value and the given
     * value, where any negative number indicates that this value would sort
     * before the given one
     */
    @Override
    public int compareTo(Motif m) {
        return -Double.compare(score, m.score);
    }

    @Override
    public boolean equals(Object o) {
        // Score, scorer info and algorithm are ignored. Only the sequence and the revComp flag
        // matter.
        Motif m = (Motif) o;

        // When either motif uses revComp, a motif also equals the one holding its reverse
        // complement. Both then get the same flaggedSequence from initialize(), which keeps
        // hashCode consistent.
        boolean sameSeq = sequence.equals(m.sequence) // it's the same sequence
                || ((revComp || m.revComp) // at least one of them is revComp'd
                && revCompOf(
                        sequence).equals(m.sequence)); // the other matches the rev comp of this one
        return sameSeq
                && (revComp == m.revComp);
    }

    public boolean equivalentTo(Motif m) {
        return equivalentTo(m, MIN_COVERAGE);
    }

    public boolean equivalentTo(Motif m, double coverage) {
        int lesser;
        int greater;
        if (sequence.length() < m.sequence.length()) {
            lesser = sequence.length();
            greater = m.sequence.length();
        } else {
            lesser = m.sequence.length();
            greater = sequence.length();
        }
        // The shorter length must be at least coverage times the longer. Example: lengths 4 and 8
        // at 0.5 pass, 3 and 8 fail. Then one motif must already cover the other, meaning the
        // union adds nothing to it.
        return lesser >= greater * coverage
                && (equals(unionWith(m)) || m.equals(m.unionWith(this)));
    }

    public Motif[] expand() {
        String seq = stripNsFrom(sequence);
        return motifify(expansionOf(seq));
    }

    /**
     * Returns this sequence as a String[] of unambiguous motifs, expanding for
     * reverse complement only if this motif uses reverse complement.
     *
     * This method is used very often and its result is cached in LastExpansion to
     * prevent unwanted repeated computation.
     *
     * @return a String[] of unambiguous motifs
     */
    public String[] expandAsStrings() {
        String[] expansion = null;
        LastExpansion lastExpansion = Motif.lastExpansion.get();
        // A repeat call returns the very same array object that was cached.
        if (getFlaggedSequence().equals(lastExpansion.getFlaggedSequence())) { // we've already done this
            expansion = lastExpansion.getExpansion();
        } else { // we haven't calculated this expansion
            String seq = stripNsFrom(sequence);
            expansion = expansionOf(seq);
            if (revComp) {
                expansion = (String[]) MoreArrays.doubleLengthOf(expansion); // first half is this motif, the second half its complement
                int halfLength = expansion.length / 2;
                for (int j = 0; j < halfLength; j++) {
                    expansion[j + halfLength] = revCompOf(expansion[j]);
                }

                /*
                 duplicates between the two halves are only possible if every
                 base intersects the complement of its mirrored base
                 */
                boolean duplicates = true;
                // Checks each base against the complement of its mirrored base, up to and
                // including the middle. A NO_VALID_BASE intersection means that pair cannot coincide, so no
                // duplicate can exist.
                for (int j = 0; j <= seq.length() / 2; j++) {
                    if (alf.intersectionOf(seq.charAt(j), alf.complementOf(seq.charAt(seq.length() - j - 1))) == Alphabet.NO_VALID_BASE) {
                        duplicates = false;
                    }
                }

                if (duplicates) {
                    Arrays.sort(expansion);
                    expansion = (String[]) MoreArrays.removeDuplicates(expansion);
                }
            }
            // The key is the flagged sequence, which is the same for a motif and its reverse
            // complement.
            lastExpansion.set(getFlaggedSequence(), expansion);
        }

        return expansion;
    }

    /**
     * Returns the expansions of the stripped sequence plus those of each single-position variant
     * where that base is replaced by its inverse. Results are not deduplicated here.
     */
    public Motif[] expandNeighbors() {
        String seq0 = stripNsFrom(sequence); // this is the strictest possible sequence
        String[] seq = new String[seq0.length() + 1];

        seq[0] = seq0;

        for (int i = 0; i < seq0.length(); i++) {
            char inverse = alf.inverseOf(seq0.charAt(i));
            // NO_VALID_BASE means the base has no inverse. An empty string marks that position, and both
            // loops below skip it.
            if (inverse == Alphabet.NO_VALID_BASE) {
                seq[i + 1] = "";
            } else {
                seq[i + 1] = seq0.substring(0, i) + inverse + seq0.substring(i + 1, seq0.length());
            }
        }

        int expansionSize = 0;

        // this loop counts how many unambiguous sequences there are in
        // all non-empty entries of seq, including the original sequence
        for (int i = 0; i < seq.length; i++) {
            if (!seq[i].equals("")) {
                expansionSize += expansionCountOf(seq[i]);
            }
        }

        String[] expansion
                = new String[expansionSize];

        // this loop takes all unambiguous sequences and puts them in the
        // expansion array
        for (int i = 0, firstEmpty = 0; i < seq.length; i++) {
            String[] ithExpansion;
            if (!seq[i].equals("")) {
                ithExpansion = expansionOf(seq[i]);
                System.arraycopy(ithExpansion, 0, expansion, firstEmpty, ithExpansion.length);
                firstEmpty += ithExpansion.length;
            }
        }
        return motifify(expansion);
    }

    /**
     * Returns all of the motifs that have a hamming distance of at most hd from
     * this one.
     *
     * @param hd the hamming distance
     * @return all of the motifs that have a hamming distance of at most hd from
     * this one
     */
    public Motif[] expandNeighbors(int hd) {
        MotifComparator comp = new SequenceComparator();
        Motif[] result
                = expand();
        // hd = 0 returns expand() unchanged. Each round expands every current motif and sorts, so
        // removeDuplicates can drop adjacent equal sequences.
        while (hd-- > 0) {
            Motif[][] workingList = new Motif[result.length][];
            int totalLength = 0;
            for (int i = 0; i < result.length; i++) {
                workingList[i] = result[i].expandNeighbors();
                totalLength += workingList[i].length;
            }
            result = new Motif[totalLength];
            // j advances by the length of workingList[i] before i increments, so each block is
            // copied right after the previous one.
            for (int i = 0, j = 0; i < workingList.length; j += workingList[i++].length) {
                System.arraycopy(workingList[i], 0, result, j, workingList[i].length);
            }
            Arrays.sort(result, comp);
            result = (Motif[]) MoreArrays.removeDuplicates(result);
        }
        return result;
    }

    /**
     * Returns the number of unambiguous sequences contained in the stripped
     * sequence of this motif, doubled if the reverse complement is used.
     *
     * @return the number of unambiguous sequences contained in this motif
     */
    public long expansionCountOf() {

        // Doubling assumes no sequence appears in both strands. expandAsStrings may return fewer
        // after removing such duplicates.
        long count
                = expansionCountOf(
                        getStrippedSequence(), alf);

        if (revComp) {
            count *= 2;
        }

        return count;
    }

    private long expansionCountOf(String seq) {
        return expansionCountOf(seq, alf);
    }

    private String[] expansionOf(String seq) {
        // One row per unambiguous sequence. The count is cast to int, so it must fit an array
        // size.
        char[][] expansion = new char[(int) expansionCountOf(seq)][seq.length()];
        int repeatLength = expansion.length;

        for (int i = 0; i < seq.length(); i++) {
            char[] nucleotides = alf.expansionOf(seq.charAt(i));
            for (int j = 0; j < expansion.length; j++) {
                // Mixed-radix enumeration in which the first position changes slowest. Example:
                // sizes 2 then 3 give 6 rows. Position 0 uses (j % 6) * 2 / 6, which is 0 for rows
                // 0-2 and 1 for rows 3-5. Position 1 uses j % 3.
                expansion[j][i] = nucleotides[(j % repeatLength) * nucleotides.length / repeatLength];
            }
            // After this division, the block length for the next position equals the number of
            // combinations of the positions still to come.
            repeatLength /= nucleotides.length;
        }

        String[] seqArray = new String[expansion.length];
        for (int i = 0; i < expansion.length; i++) {
            seqArray[i] = new String(expansion[i]);
        }

        return seqArray;
    }

    public boolean generates(String s) {
        // s is taken with the flag off, but the union still uses revComp if this motif does. True
        // when adding s widens no base of this motif.
        return equals(unionWith(new Motif(s, false, getAlphabet())));
    }

    /**
     * Gets the name of the algorithm used to generate this motif.
     *
     * @return the name of the algorithm used to generate this motif
     */
    public String getAlgorithm() {
        return algorithm;
    }

    /**
     * Returns the alphabet used to generate this motif.
     *
     * @return the alphabet used to generate this motif
     */
    public Alphabet getAlphabet() {
        return alf;
    }

    public int getAmbiguousBaseCount() {
        return ambiguousBaseCountOf(sequence, alf);
    }

    public double getAmbiguousFactor() {
        return ambiguousFactorOf(sequence, alf);
    }

    public Motif getFirstHalf() {
        // Rounds up for odd lengths. Example: length 5 gives a prefix of 3.
        return getPrefix((sequence.length() + 1) / 2);
    }

    public String getFlaggedSequence() {
        return flaggedSequence;
    }

    /**
     * Gets the number of N's contained internally within the motif sequence.
     *
     * @return the number of N's contained internally within the motif sequence
     */
    public int getInternalNCount() {
        return getNCount(stripNsFrom(sequence));
    }

    public int getNCount() {
        return getNCount(sequence);
    }

    /**
     * Returns a prefix of this motif of the given length.
     *
     * @param i a length
     * @return a prefix of this motif of the given length
     */
    public Motif getPrefix(int i) {
        Motif m = (Motif) clone();
        m.setSequence(sequence.substring(0, i));
        return m;
    }

    /**
     * Takes each character in the motif and picks a random base that would be represented by it
     * It does this uniformly for each character in the motif
     * @return A random motif that is member of the set of motifs representated by current motif   
     */
    public Motif getRandomInstantiation() {
        //For each base in the current motif randomly select a nucleotide form the alphabet
        char[] result = new char[sequence.length()];
        for (int i = 0; i < result.length; i++) {
            char[] exp = alf.expansionOf(sequence.charAt(i));
            result[i] = exp[MoreMath.randomInt(0, exp.length)];
        }
        return new Motif(new String(result),revComp,alf);
    }
    
    /**
     * Calls getRandomInstantiation() count number of times and returns results in order of calls
     * @param count the number of random motifs to create
     * @return a list of random motifs that are represented by the current motif
     */
    public Motif[] getRandomInstantiations(int count) {
       Motif[] result = new Motif[count];
       for(int i=0;i < count;i++) {
           result[i]= getRandomInstantiation();
       }
       return result;
    }
    
    public Pattern getRegExSearchPattern() {
        StringBuilder sb
                = new StringBuilder(sequenceRegExOf(
                                getStrippedSequence(), alf));
        // Alternation matches either strand; both sides are built from N-stripped sequences.
        if (useRevComp()) {
            sb.append('|').append(sequenceRegExOf(
                                    getStrippedRevCompSequence(), alf));
        }
        return Pattern.compile(sb.toString());
    }

    public Motif getRevComp() {
        return new Motif(revCompOf(sequence), revComp, alf);
    }

    public String getRevCompSequence() {
        if (revComp) {
            return revCompOf(sequence);
        } else {
            return null;
        }
    }

    public double getScore() {
        return score;
    }

    public String getScorerInfo() {
        return scoreInfo;
    }

    public int getSearchedPatternLength() {
        return strippedLength();
    }

    public String getSequence() {
        return sequence;
    }

    public String getStrippedRevCompSequence() {
        if (revComp) {
            return stripNsFrom(revCompOf(sequence));
        } else {
            return null;
        }
    }

    public String getStrippedSequence() {
        return stripNsFrom(sequence);
    }

    @Override
    public double getValue() {
        return getScore();
    }

    @Override
    public int hashCode() {
        // Equal motifs share the representative strand that initialize() picks, even where
        // parseMotif kept the text as read.
        String rcs = revComp ? revCompOf(sequence) : sequence;
        return (sequence.compareTo(rcs) > 0 ? rcs : sequence).hashCode() + (revComp ? 1 : 0);
    }

    private void initialize() {
        String motifRepresentative = sequence;
        char reverseComplementSymbol = 'r';

        if (useRevComp()) {
            reverseComplementSymbol = 'R';

            String rcs = getRevCompSequence();
            // With revComp, the lexicographically smaller of the sequence and its reverse
            // complement represents both, so the two strands produce one flagged sequence.
            if (sequence.compareTo(rcs) > 0) {
                motifRepresentative = rcs;
            }
        }

        flaggedSequence = motifRepresentative + SEPARATOR + reverseComplementSymbol;
    }

    /**
     * Combines two motifs of equal length by keeping bases that are the same from
     * both sequences, and preserving ambiguous bases if both motifs have them.
     *
     * @param seq1 a character array
     * @param seq2 a character array the same length as seq1
     * @return the intersection of the two given sequences
     */
    private String intersectionOf(char[] seq1, char[] seq2) {
        char[] result = new char[seq1.length];
        for (int i = 0; i < seq1.length; i++) {
            result[i] = alf.intersectionOf(seq1[i], seq2[i]);
            if (result[i] == Alphabet.NO_VALID_BASE) { // the empty motif
                return null;
            }
        }
        return new String(result);
    }

    /**
     * Combines this motif with the given motif by keeping bases that are the same
     * from both sequences, and preserving ambiguous bases if both motifs have
     * them.
     *
     * @param m a Motif
     * @return the intersection of this motif with the given motif or null if the
     * two motifs have no intersection
     */
    public Motif intersectionWith(Motif m) {

        char[] seq1 = sequence.toCharArray();
        char[] seq2 = m.sequence.toCharArray();

        if (seq1.length != seq2.length) {
            throw new IllegalArgumentException("Intersections can only "
                    + "be performed on motifs of the same length.");
        }

        String best = intersectionOf(seq1, seq2);

        // this sets up running the same algorithm as in the previous pass
        // using the reverse complements now

        if (m.revComp) {
            // Only one side is reverse-complemented. Turning both would just reproduce the first
            // comparison mirrored.
            seq2 = revCompOf(m.sequence).toCharArray();
        } else if (revComp) {
            seq1 = revCompOf(sequence).toCharArray();
        }

        if (revComp || m.revComp) { // either is revcomp'd

            String maybe = intersectionOf(seq1, seq2);

            if (maybe != null) { // maybe is not the empty motif
                // A non-empty intersection is preferred to none. Otherwise the one with fewer
                // expansions wins, and ties keep the forward result.
                if (best == null //best is the empty motif, take maybe anyway 
                        || expansionCountOf(
                                maybe) < expansionCountOf(best)) {

                    best = maybe; // maybe is better than best
                }
            }
        }

        if (best == null) {
            return null;
        }

        // the new Motif's reverse complement flag is only set if both Motifs'
        // flags are TRUE
        return new Motif(best, revComp && m.revComp, alf);
    }

    public int length() {
        return sequence.length();
    }

    public Motif makeBipartite(int nCount) {
        Motif m = (Motif) clone();
        // Ns go after the first half, rounding down. Example: length 7 splits 3 + 4.
        int middle = sequence.length() / 2;
        m.setSequence(sequence.substring(0, middle)
                + Alphabet.N_STRING[nCount] + sequence.substring(middle));
        return m;
    }

    private String makePrettySequence(String seq) {
        String s = "";
        char[] exp;

        for (int i = 0; i < seq.length(); i++) {
            exp = alf.expansionOf(seq.charAt(i));
            if (exp.length == 1) {
                // Subtracting 32 turns a lowercase ASCII letter uppercase. Example: 'a' (97)
                // becomes 'A' (65). Unambiguous bases print uppercase.
                s += (char) (exp[0] - 32);
            } else {
                s += exp[0];
                for (int j = 1; j < exp.length; j++) {
                    s += "/" + exp[j];
                }
            }
        }
        return s;
    }

    /**
     * Matches the ambiguity of this motif to the given motif. Only supports equal
     * length motifs.
     *
     * @param mold the motif whose ambiguity is matched
     * @return a new motif with the ambiguity of the given motif
     */
    public Motif matchAmbiguity(Motif mold) {
        if (length() != mold.length()) {
            throw new IllegalArgumentException(mold.sequence
                    + " is not the same length as this sequence ("
                    + sequence + ")");
        }

        char[] newChars
                = sequence.toCharArray();
        char moldChar;
        char clayChar;
        int moldCharLen;
        char[] claySupers;

        for (int i = 0; i < newChars.length; i++) {
            moldChar = mold.sequence.charAt(i);
            clayChar = newChars[i];

            moldCharLen
                    = alf.expansionOf(moldChar).length;

            claySupers
                    = alf.supersetsOf(clayChar);

            // check if clayChar has less ambiguity than moldChar
            if (alf.expansionOf(clayChar).length < moldCharLen) {

                // we have to break ties, so we will just take random ones
                // until we find one that fits
                do {
                    // Only bases less ambiguous than the mold's are changed. Random supersets are
                    // drawn until one has exactly the mold's expansion size, so ambiguity only
                    // ever increases.
                    clayChar
                            = claySupers[MoreMath.randomInt(0,
                                            claySupers.length)];
                } while (alf.expansionOf(
                        clayChar).length != moldCharLen);

                newChars[i] = clayChar;
            }
        }

        return new Motif(new String(newChars), revComp, alf);
    }

    public Motif[] motifify(String[] seqs) {
        Motif[] motifArray
                = new Motif[seqs.length];
        for (int i = 0; i < motifArray.length; i++) {
            motifArray[i] = new Motif(seqs[i], revComp, alf);
        }
        return motifArray;
    }

    private String revCompOf(String s) {
        return revCompOf(s, alf);
    }

    public Motif scrambleBases() {
        char[] s = sequence.toCharArray();
        char c;
        int newPos;

        for (int i = 0; i < s.length; i++) {
            // Fisher-Yates shuffle. Position i swaps with a uniform index in [i, length), so every
            // permutation is equally likely.
            newPos = i + (int) ((s.length - i) * Math.random());
            c = s[newPos];
            s[newPos] = s[i];
            s[i] = c;
        }

        return new Motif(new String(s), revComp, alf);
    }

    /**
     * Sets the algorithm
     *
     * @param algorithm the algorithm to set
     */
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * Returns a new motif with the given base at the given position in this one.
     *
     * @param b a base
     * @param p a position
     * @return a new motif with the given base at the given position in this one
     */
    public Motif setBase(char b, int p) {
        Motif m = (Motif) clone();
        char[] bases = sequence.toCharArray();
        bases[p] = b;
        m.setSequence(new String(bases));
        return m;
    }

    /**
     * Returns a copy of this motif with the reverse complement flag set to the
     * given value.
     *
     * @param b true to use the reverse complement
     * @return a copy of this motif with the given reverse complement flag
     */
    public Motif setFlag(boolean b) {
        Motif m = (Motif) clone();
        m.setRevComp(b);
        return m;
    }

    /**
     * Sets this motif's reverse complement flag to the given value.
     *
     * @param b true to use the reverse complement
     */
    public void setRevComp(boolean b) {
        if (revComp != b) { // setting it to the same value would needlessly recompute the flaggedSequence and hash
            revComp = b;
            initialize();
        }
    }

    /**
     * Sets the score and score name.
     *
     * @param pScore a score
     * @param pScoreInfo additional information about the scoring scheme
     */
    public void setScore(double pScore, String pScoreInfo) {
        score = pScore;
        scoreInfo = pScoreInfo;
    }

    private void setSequence(String newSequence) {
        // The clone used by getPrefix, setBase and similar methods already carries the old
        // flaggedSequence, so an unchanged sequence needs no recompute.
        if (!newSequence.equals(sequence)) { // sometimes this may be unnecessarily called, skip the work for the same seq
            sequence = newSequence;
            initialize();
        }
    }

    /**
     * Removes the leading and trailing N's from this motif's sequence.
     */
    public void stripNs() {
        setSequence(stripNsFrom(sequence));
    }

    /**
     * Returns the length of this motif after stripping the Ns.
     *
     * @return the length of this motif after stripping the Ns
     */
    public int strippedLength() {
        return stripNsFrom(sequence).length();
    }

    /**
     * Returns a string with characters in unambiguous form (indicated by
     * uppercase) and characters with ambiguities listed (also maintains case).
     *
     * @return a string with bases with ambiguities listed
     */
    public String toPrettyString() {
        String s
                = makePrettySequence(sequence);

        if (revComp) {
            s += SEPARATOR + makePrettySequence(
                    revCompOf(sequence));
        }

        return s;
    }

    @Override
    public String toString() {
        return NiceFormatter.format(score) + ";" + getFlaggedSequence();
    }

    /**
     * Combines two sequences over an overlap by keeping bases that are the same
     * from both sequences, and combining ambiguous bases if they differ. Bases
     * of seq1 outside the overlap are kept as they are.
     *
     * @param seq1 a character array
     * @param seq1StartIndex the start of the overlap in seq1
     * @param seq2 a character array
     * @param seq2StartIndex the start of the overlap in seq2
     * @param length the length of the overlap
     * @return the union of the two given sequences
     */
    private String unionOf(char[] seq1, int seq1StartIndex, char[] seq2, int seq2StartIndex, int length) {
        // Bases of seq2 outside the overlap are dropped. The caller must keep both index ranges
        // within their arrays.
        char[] result = new char[seq1.length];
        // copy everything of seq1 before the start of the overlap
        System.arraycopy(seq1, 0, result, 0, seq1StartIndex);

        // now we need to do the union, seq1[seq1Index + i], seq2[seq2Index + i]
        // for i = [0,length)
        for (int i = 0; i < length; i++) {
            result[i + seq1StartIndex] = alf.unionOf(
                    seq1[i + seq1StartIndex], seq2[i + seq2StartIndex]);
        }

        // after the overlap
        int copyStart = (seq1StartIndex + length);
        // Copies what remains of seq1 after the overlap; the count is zero when the overlap
        // reaches its end.
        System.arraycopy(seq1, (copyStart),
                result, (copyStart),
                seq1.length - (copyStart));
        return new String(result);
    }

    /**
     * Combines this motif with the given motif by keeping bases that are the same
     * from both sequences, and combining ambiguous bases if they differ.
     *
     * For the uncertain offset comparison we will make a decision base on purely
     * the expansion size of the comparison, which will be optimized under the
     * assumption that wrong letters in the motif are considered about equally bad
     * as the offset.
     *
     * @param m a Motif
     * @return the union of this motif with the given motif
     */
    public Motif unionWith(Motif m) {

        char[] seq1 = sequence.toCharArray();
        char[] seq2 = m.sequence.toCharArray();

        // If either motif is reverse complemented at this point, the resulting
        // Motif will be reverse complemented
        boolean rc = (revComp || m.revComp);
        // Only m is reverse-complemented below. Reversing this motif instead would give the mirror
        // of the same comparison.
        String best = bestUnionOf(seq1, seq2);

        if (rc) {
            // Compare against rc(other motif)
            char[] revCompSeq2 = revCompOf(m.sequence).toCharArray();
            String maybe = bestUnionOf(seq1, revCompSeq2);

            if (expansionCountOf(maybe) < expansionCountOf(best)) {
                best = maybe;
            }
        }

        // The flag is on if either input has it, unlike intersectionWith, which needs both.
        return new Motif(best, rc, alf);

    }

    public boolean useRevComp() {
        return revComp;
    }
}
