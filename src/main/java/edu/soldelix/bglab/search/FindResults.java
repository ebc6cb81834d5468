/*
 * Positions of pattern hits, with first, last, size and iteration through a MotifFinder.
 */
package edu.soldelix.bglab.search;

import java.io.Serializable;
import java.util.Iterator;

public interface FindResults extends Serializable
{
	int first();


	Iterator<Integer> iterator(MotifFinder mf);


	int last();


	int size();
}
