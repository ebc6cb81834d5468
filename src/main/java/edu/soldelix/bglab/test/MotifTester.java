/*
 * Declares a class whose main method does nothing.
 */
package edu.soldelix.bglab.test;



public class MotifTester {
	
	
	public static void main(String[] args) {
	}
	
}
