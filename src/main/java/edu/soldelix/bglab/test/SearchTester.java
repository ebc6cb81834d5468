/*
 * Builds a suffix-array finder over a short fixed string that contains '#' characters. It parses
 * the motif given as args[0] and prints the string, the motif and every instance that
 * SearchUtils.getMotifInstances finds.
 */
package edu.soldelix.bglab.test;

import edu.soldelix.bglab.motif.Alphabet;
import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifInstance;
import edu.soldelix.bglab.search.MotifFinder;
import edu.soldelix.bglab.search.SearchUtils;
import edu.soldelix.bglab.search.SuffixArrayMotifFinder;
import edu.soldelix.bglab.util.Print;

public class SearchTester {

	/**
	 * The third motif is built with the flag set to true, unlike the two plain ones.
	 */
	private static final Motif[] M = {
		new Motif("acg",false,Alphabet.FULL),
		new Motif("acgta",false,Alphabet.FULL),
		new Motif("cgnnnnta",true,Alphabet.FULL)
	};
	
	
	public static void main(String[] args) {
		testGetInst(args);
	}
	
	private static void testGetInst(String[] args) {
		String s = "aacgtgcaag#aaccgtga#";
		
		// A gene length of 0 is passed, as in the other suffix-array test drivers.
		MotifFinder mf = new SuffixArrayMotifFinder(s, 0);
		
		Motif m = Motif.parseMotif(args[0], Alphabet.FULL);
		
		Print.println(s);
		Print.println(m);

		MotifInstance[] instances = SearchUtils.getMotifInstances(m, mf);
		
		for (MotifInstance element : instances) Print.println(element);
		
	}
	
}
