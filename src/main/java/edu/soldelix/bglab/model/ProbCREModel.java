/*
 * Adds to CREModel a scoring table built from given background values.
 */
package edu.soldelix.bglab.model;

public interface ProbCREModel extends CREModel {
	
	public void setScoringTable(double[] bg);
}
