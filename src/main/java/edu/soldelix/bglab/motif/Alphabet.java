package edu.soldelix.bglab.motif;

import edu.soldelix.bglab.util.MoreMath;

/**
 * A class maintaining Sequence alphabets, the relationships between their
 * characters - e.g. expansions, or complementary characters - and various
 * computations such as intersection and union of characters under certain
 * Sequence alphabets.
 * 
 * <h4>Defining Alphabets:</h4>
 * <ul>Alphabets are indexed using integers, and the following alphabets are
 * provided:
 * <li>FULL_ID = 0;   <i>The full alphabet: a, c, g, t, m, r, w, s, y, k, v, h, d, b, n</i>
 * <li>PRIMARY_ID = 1;   <i>The primary (ACGT) alphabet: a, c, g, t</i>
 * <li>ACGTRY_ID = 2;   <i>The ACGT + RY alphabet: a, c, g, t, r, y</i>
 * </ul>
 *  
 * <h4>Representing Alphabets:</h4>
 * For each alphabet, the array <code>r_INDICES</code> maps each lower-case
 * letter (<code>base - 'a'</code>) to the index of that character in
 * <code>r_ARRAY</code>, or to -1 if the letter is not in the alphabet. Each
 * character also has a bitwise encoding over A, C, G and T, stored in
 * <code>r_BIN_ARRAY</code>; <code>r_BIN_INDICES</code> maps an encoding back
 * to a character index.
 * <p>
 * The complement of each character is described in <i>complement</i> arrays
 * <code>r_COMPLEMENT[i]</code> for each alphabet, where: 
 * <p>
 * <code>r_COMPLEMENT[i] = c</code>, where Complement(<code>r_ARRAY[i]</code>) = c.
 * <p>
 * Additionally, for each character <code>r_ARRAY[i]</code>, the array
 * <code>r_EXPANSION[i]</code> lists all primary alphabet characters defined 
 * to be equivalent to that character, in sorted order.  Finally, for 
 * every character <code>r_ARRAY[i]</code>, the array 
 * <code>r_SUPERSETS[i]</code> lists all characters c that have a larger
 * expansion than <code>r_ARRAY[i]</code> that is a superset of the
 * expansions of <code>r_ARRAY[i]</code>.
 */
@SuppressWarnings("unused")
public class Alphabet {

    //////////////////////////////////////////////////////////////////////////
    /////// FIELDS
    //////////////////////////////////////////////////////////////////////////
    
    public static final char N = 'n';

    /**
     * Entry k holds k copies of 'n', for k from 0 to 20; a larger k is out of range.
     */
    public static final String[] N_STRING =
    	new String[] {
    		"",
    		"n",
    		"nn",
    		"nnn",
    		"nnnn",
    		"nnnnn",
    		"nnnnnn",
    		"nnnnnnn",
    		"nnnnnnnn",
    		"nnnnnnnnn",
			"nnnnnnnnnn",
			"nnnnnnnnnnn",
			"nnnnnnnnnnnn",
			"nnnnnnnnnnnnn",
			"nnnnnnnnnnnnnn",
			"nnnnnnnnnnnnnnn",
			"nnnnnnnnnnnnnnnn",
			"nnnnnnnnnnnnnnnnn",
			"nnnnnnnnnnnnnnnnnn",
			"nnnnnnnnnnnnnnnnnnn",
			"nnnnnnnnnnnnnnnnnnnn"
    };

    /**
     * Matches only lower-case 'n'.
     */
    public static boolean isN(char base) {
        return base == N;
    }

    /**
     * Char returned when a Sequence cannot be encoded by an Alphabet.
     */
    public static final char NO_VALID_BASE = 'Z';
    
    /**
     * Char used as a Sequence delimiter in concatenated, indexed sequences
     */
    public static final char SEQUENCE_BREAK = '$';

    /**
     * The filler character used to pad sequences to the same length
     */
    public static final char FILLER = '_';
    
    /**
     * String dividing motif pairs in motif files
     */
    public static final String MOTIF_SEPARATOR = "\\?";

    //////////////////////////////////////////////////////////////////////////
    /////// ALPHABET IDENTIFIERS AND INSTANCES
    //////////////////////////////////////////////////////////////////////////

    /**
     * An integer identifying the full IUPAC alphabet
     */
    private static final int FULL_ID = 0;

    /**
     * An integer identifying the primary, ACGT IUPAC alphabet
     */
    private static final int PRIMARY_ID = 1;
    
    /**
     * An integer identifying the ACGT + RY alphabet
     */
    private static final int ACGTRY_ID = 2;

    /**
     * The full IUPAC alphabet
     */
    public static final Alphabet FULL = new Alphabet(FULL_ID);

    /**
     * The standard ACGT IUPAC alphabet
     */
    public static final Alphabet PRIMARY = new Alphabet(PRIMARY_ID);
    
    /**
     * The ACGT + RY alphabet.
     */
    public static final Alphabet ACGTRY = new Alphabet(ACGTRY_ID);
    
    /**
     * The default Alphabet: the full IUPAC alphabet.
     */
    public static final Alphabet DEFAULT = FULL;
    
    /**
     * The default primary Alphabet: the ACGT IUPAC alphabet.
     */
    public static final Alphabet DEFAULT_PRIMARY = PRIMARY;

    
    //////////////////////////////////////////////////////////////////////////
    /////// BITWISE ENCODING OF ALPHABET CHARACTERS
    ////// 
    //////////////////////////////////////////////////////////////////////////
  
    private static final int A  = 0x0001;
    /**
     * Each primary base owns one bit (A=1, C=2, G=4, T=8). A degenerate code is the OR of its
     * bases, e.g. M = A|C = 3 and N = 15.
     */
    private static final int C  = 0x0002;
    private static final int G  = 0x0004;
    private static final int T  = 0x0008;
    private static final int M  = 0x0003;
    private static final int R  = 0x0005;
    private static final int W  = 0x0009;
    private static final int S  = 0x0006;
    private static final int Y  = 0x000A;
    private static final int K  = 0x000C;
    private static final int V  = 0x0007;
    private static final int H  = 0x000B;
    private static final int D  = 0x000D;
    private static final int B  = 0x000E;
    /**
     * Named _N because N already holds the character 'n'.
     */
    private static final int _N = 0x000F;
  
    //////////////////////////////////////////////////////////////////////////
    /////// BASE DATA FOR THE FULL ALPHABET
    ////// 
    ////// All fields carry the prefix FULL_
    ////// 
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * The full IUPAC Alphabet character array; the primary bases come first.
     */
    private static final char[] FULL_ARRAY   = {'a', 'c', 'g', 't', 'm',
        											'r', 'w', 's', 'y', 'k',
        											'v', 'h', 'd', 'b', 'n'};
     

    /**
     * Assigns an index to a character; e.g. FULL_INDICES['a' - 'a'] = 0
     */
    private static final int[] FULL_INDICES = {
    	         0, 13,  1, 12, -1,
    	        -1,  2, 11, -1, -1,
    	         9, -1,  4, 14, -1,
    	        -1, -1,  5,  7,  3,
    	        -1, 10,  6, -1,  8, -1
    };

    /**
     * Parallel to FULL_ARRAY: entry i is the bit code of FULL_ARRAY[i].
     */
    private static final int[] FULL_BIN_ARRAY =
    	{ A,  C,  G,  T,  M,
    	  R,  W,  S,  Y,  K,
    	  V,  H,  D,  B, _N  };
    
    /**
     * Indexed by bit code 0..15, where code 0, the empty set, maps to -1. For example, code 5
     * (A|G) maps to index 5, which is 'r' in FULL_ARRAY.
     */
    private static final int[] FULL_BIN_INDICES = {
   	            -1,  0,  1,  4, 
   	             2,  5,  7, 10, 
   	             3,  6,  8, 11, 
   	             9, 12, 13, 14 
   };
    
    /**
     * The complement of each character in FULL_ARRAY.
     */
    private static final char[] FULL_COMPLEMENT    = 
        {'t', 'g', 'c', 'a', 'k',
    	     'y', 'w', 's', 'r', 'm',
    	     'b', 'd', 'h', 'v', 'n'};
    
    /**
     * The expansions of the characters in FULL_ARRAY, in sorted order.
     */
    private static final String[] FULL_EXPANSION = 
        {"a", "c", "g", "t", "ac",
    	    "ag", "at", "cg", "ct", "gt",
    	    "acg", "act", "agt", "cgt", "acgt"};

    /**
     * The supersets of the characters in FULL_ARRAY, in sorted order.
     */
    private static final String[] FULL_SUPERSETS = 
        {"amrwvhdn", "cmsyvhbn", "grskvdbn", 
    	    "twykhdbn", "", "", "", "", "", "", "", "", "", "", ""};
 

    //////////////////////////////////////////////////////////////////////////
    /////// BASE DATA FOR THE PRIMARY ALPHABET
    ////// 
    ////// All fields carry the prefix PRIMARY_
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * The primary IUPAC Alphabet character array.
     */
    private static final char[] PRIMARY_ARRAY    = 
        {'a', 'c', 'g', 't'};
    
    
    /**
     * Assigns an index to a character; e.g. PRIMARY_INDICES['a' - 'a'] = 0
     */
    private static final int[] PRIMARY_INDICES = {
             0, -1,  1, -1, -1,
            -1,  2, -1, -1, -1,
            -1, -1, -1, -1, -1,
            -1, -1, -1, -1,  3,
            -1, -1, -1, -1, -1, -1
    };


    private static final int[] PRIMARY_BIN_ARRAY   = { A, C, G, T };

   /**
    * Only the single-bit codes 1, 2, 4 and 8 map to a character. Any combined code gives -1.
    */
   private static final int[] PRIMARY_BIN_INDICES = {
       -1,  0,  1, -1, 2, 
       -1, -1, -1,  3, -1, 
       -1, -1, -1, -1, -1, 
       -1
   };
      

    /**
     * The complement of each character in PRIMARY_ARRAY.
     */
    private static final char[] PRIMARY_COMPLEMENT    = 
        {'t', 'g', 'c', 'a'};
    
    /**
     * The expansions of the characters in PRIMARY_ARRAY, in sorted order.
     */
    private static final String[] PRIMARY_EXPANSION = 
        {"a", "c", "g", "t"};
    
    /**
     * The supersets of the characters in PRIMARY_ARRAY, in sorted order.
     */
    private static final String[] PRIMARY_SUPERSETS = 
        {"a", "c", "g", "t"};
    

    //////////////////////////////////////////////////////////////////////////
    /////// BASE DATA FOR THE ACGTRY ALPHABET
    ////// 
    ////// All fields carry the prefix ACGTRY_
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * The ACGT + RY Alphabet character array; the primary bases come first.
     */
    private static final char[] ACGTRY_ARRAY    = 
        {'a', 'c', 'g', 't', 'r', 'y'};
    
    
    /**
     * Assigns an index to a character; e.g. ACGTRY_INDICES['a' - 'a'] = 0
     */
    private static final int[] ACGTRY_INDICES = {
        0, -1,  1, -1, -1,
       -1,  2, -1, -1, -1,
       -1, -1, -1, -1, -1,
       -1, -1,  4, -1,  3,
       -1, -1, -1, -1,  5, -1
   };
    
    private static final int[] ACGTRY_BIN_ARRAY = { A, C, G, T, R, Y };
  
    /**
     * Beyond single bases, only code 5 (A|G, 'r') and code 10 (C|T, 'y') resolve.
     */
    private static final int[] ACGTRY_BIN_INDICES = {
        -1,  0,  1, -1, 
         2,  4, -1, -1, 
         3, -1,  5, -1,
        -1, -1, -1, -1
    };
        
   /**
     * The complement of each character in ACGTRY_ARRAY.
     */
    private static final char[] ACGTRY_COMPLEMENT    = 
        {'t', 'g', 'c', 'a', 'y', 'r'};
    
    /**
     * The expansions of the characters in ACGTRY_ARRAY, in sorted order.
     */
    private static final String[] ACGTRY_EXPANSION = 
        {"a", "c", "g", "t", "ag", "ct"};
    
    /**
     * The supersets of the characters in ACGTRY_ARRAY, in sorted order.
     */
    private static final String[] ACGTRY_SUPERSETS = 
        {"ar", "cy", "gr", "ty", "", ""};
    


    

    //////////////////////////////////////////////////////////////////////////
    /////// ALPHABET INTERFACING ARRAYS
    //////////////////////////////////////////////////////////////////////////
    
    private static final char[][] ALF_ARRAY = 
        {FULL_ARRAY, PRIMARY_ARRAY, ACGTRY_ARRAY};
     
    /**
     * Every ALF_ table is indexed by alfID, so its entry order must match FULL_ID=0, PRIMARY_ID=1,
     * ACGTRY_ID=2.
     */
    private static final int[][] ALF_INDICES = 
        {FULL_INDICES, PRIMARY_INDICES, ACGTRY_INDICES};
  
    private static final int[][] ALF_BIN_ARRAY = 
	{FULL_BIN_ARRAY, PRIMARY_BIN_ARRAY, ACGTRY_BIN_ARRAY};
    
    private static final int[][] ALF_BIN_INDICES = 
	{FULL_BIN_INDICES, PRIMARY_BIN_INDICES, ACGTRY_BIN_INDICES};
    
    private static final char[][] ALF_COMPLEMENT = 
        {FULL_COMPLEMENT, PRIMARY_COMPLEMENT, ACGTRY_COMPLEMENT};

    private static final String[][] ALF_EXPANSION = 
    	{FULL_EXPANSION, PRIMARY_EXPANSION, ACGTRY_EXPANSION};
    
    private static final String[][] ALF_SUPERSETS = 
    	{FULL_SUPERSETS, PRIMARY_SUPERSETS, ACGTRY_SUPERSETS};

	
  
    //////////////////////////////////////////////////////////////////////////
    /////// INSTANCE FIELDS
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * Stores the ID of the current alphabet (e.g. PRIMARY_ID or FULL_ID). 
     */
    private final int alfID;
    

   
    //////////////////////////////////////////////////////////////////////////
    /////// METHODS
    //////////////////////////////////////////////////////////////////////////
    
    /**
     * Creates an Alphabet for the given alphabet ID.
     */
    private Alphabet(int alfID) {
        // Only stores the ID. FULL, PRIMARY and ACGTRY are built before the static tables declared
        // below them are initialized, so the constructor must not read those tables.
        this.alfID = alfID;
    }

    /**
     * @return true if the expansion of one of the given characters is 
     *         contained in the expansion of the other.
     */
    public boolean areEquivalent(char base1, char base2) {
	// True when one bit set contains the other. For 'a' (1) and 'r' (5), and = 1 = bin1, so true.
	// For 'r' (5) and 's' (6), and = 4, so false.
	int bin1 = binValOf(base1);
	int bin2 = binValOf(base2);
	int and = bin1 & bin2;
	return ((bin1 == and) || (bin2 == and));
    }

    private int binIndexOf(int binVal) {
	 return ALF_BIN_INDICES[alfID][binVal];
    }

    /**
     * A lower-case letter outside this alphabet has index -1, so this lookup throws
     * ArrayIndexOutOfBoundsException rather than UnknownBaseException.
     */
    private int binValOf(char base) {
	return ALF_BIN_ARRAY[alfID][indexOf(base)];
    }


    /**
     * @return the complement of a given character under the current Alphabet
     * @throws UnknownBaseException The given base is not a lower-case letter.
     */
    public char complementOf(char base) {
        return ALF_COMPLEMENT[alfID][indexOf(base)];
    }
    
    /**
     * Returns an IUPAC char encoding the characters of a supplied String.
     * The bit codes of the characters are ORed, so a repeated character counts once.
     * @return An IUPAC char encoding the characters under the current
     * alphabet, or NO_VALID_BASE if the alphabet has no such character.
     */
    public char compressToChar(String s) {
       // "ag" gives 1|4=5, 'r', and "aa" gives 1, 'a'.
       int binVal = 0;
       for (int i = 0; i < s.length(); i++) {
	   binVal |= binValOf(s.charAt(i));
       }
       int i = binIndexOf(binVal);
       if (i == -1)
	   return NO_VALID_BASE;
       return ALF_ARRAY[alfID][i];
    }

    /**
     * @return a character array expanding the given alphabet character.
     */
    public char[] expansionOf(char base) {
        return ALF_EXPANSION[alfID][indexOf(base)].toCharArray();
    }

    /**
     * @return returns a string containing all of the characters in the current 
     *         alphabet.
     */
    public String getCharacters() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ALF_ARRAY[alfID].length; i++) {
            sb.append(ALF_ARRAY[alfID][i]);
        }
        return sb.toString();
    }

    /**
     * @return returns a char array containing all of the characters in the
     *         current alphabet.
     */
    public char[] getChars() {
        // Returns the shared table itself, so callers must not modify it.
        return ALF_ARRAY[alfID];
    }
    
    /**
     * @return a uniform random character from the given alphabet
     */
    public char getRandomChar() {
        return ALF_ARRAY[alfID][(int) (Math.random() * ALF_ARRAY[alfID].length)];
    }

    /**
     * @return If prob is negative, a uniform random character. Otherwise, if
     *         this != PRIMARY and MoreMath.randomBool(prob) fails, a 
     *         degenerate character; else a random ACGT character.
     */
    public char getRandomChar(double prob) {
        if (prob < 0) {
            return getRandomChar();
        }
        // Degenerate characters occupy indices 4 and up. PRIMARY is excluded because it has none,
        // which would leave an empty range.
        if (this != PRIMARY && !MoreMath.randomBool(prob)) {
            return ALF_ARRAY[alfID][(int) (Math.random()
                    * (ALF_ARRAY[alfID].length - 4))
                    + 4];
        } else {
            return ALF_ARRAY[alfID][(int) (Math.random() * 4)];
        }
    }

    /**
     * @return the index of a character for a given alphabet, or -1 if the 
     *         letter is not in the alphabet
     * @throws UnknownBaseException Indicates the input char is not a 
     *                              lower-case letter
     */
    public int indexOf(char base) {
	// Only 'a' to 'z' fall inside the 26-entry table. Upper-case or other characters throw
	// UnknownBaseException, while an absent lower-case letter returns -1.
	try {
	    return ALF_INDICES[alfID][base - 'a'];
	} catch (ArrayIndexOutOfBoundsException e) {
	    throw new UnknownBaseException("The base [" + base + 
                    "] is not in the current Alphabet, which contains\n"
                    + this.toString());
	}
    }


    /**
     * @return a single character matching both of the given characters in 
     *         a given Alphabet. For Alphabets allowing empty character sets,
     *         this methods returns NO_VALID_BASE if the input characters
     *         have no intersection. e.g., under the full alphabet, 
     *         intersect('r', 's') = 'g'.
     */
    public char intersectionOf(char base1, char base2) {
	// Example: 'r' (5) & 's' (6) = 4, giving 'g'. Disjoint sets give code 0, hence -1 and
	// NO_VALID_BASE.
	int i = binIndexOf(binValOf(base1) & binValOf(base2));
	if (i == -1)
	    return NO_VALID_BASE;
	return ALF_ARRAY[alfID][i];
    }


    /**
     * @return the inverse of {@code base} under the current Alphabet
     */
    public char inverseOf(char base) {
	// Subtracting from 15 flips all four bits: 'a' (1) gives 14, 'b', and 'n' gives 0, hence
	// NO_VALID_BASE.
	int binVal = _N - binValOf(base);
	int i = binIndexOf(binVal);
	if (i == -1)
	    return NO_VALID_BASE;
	return ALF_ARRAY[alfID][i];
    }


    /**
     * Relies on the primary bases occupying indices 0 to 3 in every alphabet.
     */
    public boolean isAmbiguous(char base) {
        return (indexOf(base) >= 4);
    }


    /**
     * @return an char array listing all known supersets of the given base.
     *         e.g. for 'a' in the full alphabet: a, m, r, w, v, h, d, n.
     */
    public char[] supersetsOf(char base) {
        // Each list includes the base itself. Under FULL only a, c, g and t have entries, so
        // degenerate characters yield an empty array.
        return ALF_SUPERSETS[alfID][indexOf(base)].toCharArray();
    }

 
    @Override
    public String toString() {
        String s = "[";
        // Assumes the alphabet has at least one character.
        for (int i = 0; i < ALF_ARRAY[alfID].length - 1; i++) {
            s +=  ALF_ARRAY[alfID][i] + ", ";
        }
        s += ALF_ARRAY[alfID][ALF_ARRAY[alfID].length - 1] + "]";
	    return s;
    }


    /**
     * @return a single character matching either of the given characters in 
     *         a given Alphabet: the character whose expansion is the union
     *         of their expansions.
     */
    public char unionOf(char base1, char base2) {
	// Callers must pass bases whose union exists in this alphabet. For example, 'a'|'c' = 3 has no
	// PRIMARY entry, and the -1 lookup throws.
	int i = binIndexOf(binValOf(base1) | binValOf(base2));
	return  ALF_ARRAY[alfID][i];
    }

}
