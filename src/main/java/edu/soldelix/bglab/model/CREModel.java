package edu.soldelix.bglab.model;

import edu.soldelix.bglab.motif.Motif;
import edu.soldelix.bglab.motif.MotifList;

import java.util.Comparator;

/**
 * A sequence model that scores, searches and expands sequences. The evaluation code uses instances
 * as templates and builds trained copies through newInstanceOf.
 */
public interface CREModel{	
	static final boolean DEFAULT_RC = false;
	
	/**
	 * Creates a MotifList of strings that are accepted by the model.
	 * 
	 * @return a MotifList of strings that are accepted by the model.
	 */
	public MotifList expandAsMotifList() throws ExpansionTooLargeException;
	
	/**
	 * Expands the model to give an array of all strings that the model can match.  The default implementation
	 * of this interface is appropriate for models that do not tolerate substitution errors.  Other implementations
	 * should return strings with the desired number of substitution errors.
	 * 
	 * @return an array of strings that are matched by the model.
	 */
	public String[] expandAsStrings() throws ExpansionTooLargeException;

	
	/**
	 * Checks if a given sequence is accepted by the model or decomposable into accepted smaller
	 * sequences if the length of the input exceeds the length of the model.
	 * 
	 * @param seq the sequence to check.
	 * @return true if the model accepts the sequence.
	 */
	public boolean generatesString(String seq);
	
	
	/**
	 * Gets a Comparator that can be used to order Motifs being searched by the model. Motifs are compared
	 * based on their score. Evaluation code assumes that positive instances compare lower than negative
	 * instances.
	 * 
	 * @return a comparator that can be used to order Hits and Motifs.
	 */
	public Comparator<Motif> getComparator();
	
	/**
	 * Gets whatever data the model provides as the list of instances of this model in the given sequence.
	 * 
	 * @param seq the sequence to search.
	 * @return the instances of the model found in the sequence.
	 */
	public MotifList getHits(String seq);
	
	/**
	 * Returns the name of the model. The preferred usage of this string is to reflect the input motifs
	 * that originally generated the model.
	 * 
	 * @return the name of the model.
	 */
	public String getName();
	
	/**
	 * The driver calls this on a template for every training subset and evaluates only the
	 * returned model. The result therefore has to reflect positiveExamples.
	 */
	public CREModel newInstanceOf(MotifList positiveExamples);
	
	/**
	 * Scores the given sequence with the model.
	 *
	 * @param seq the sequence to score.
	 * @return the score of the sequence and information about the scorer.
	 */
	public Motif.ScoreData scoreString(String seq);
	
	public void setStringency(double stringency);

	/**
	 * Gets an unambiguous description of the model.
	 */
	public String toString();
}
