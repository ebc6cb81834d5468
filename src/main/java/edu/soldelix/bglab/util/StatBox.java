/*
 * Extends Binnable with one operation, add, which takes another StatBox.
 */
package edu.soldelix.bglab.util;

public interface StatBox extends Binnable {

  public void add(StatBox statBox);

}
