/*
 * Declares an empty class with no members.
 */
package edu.soldelix.bglab.test;

public class AmbiguizerTester {

}
