/*
 * Orders Motifs through a subclass's compare and derives equality from a zero result.
 */
package edu.soldelix.bglab.motif;

import java.util.Comparator;

public abstract class MotifComparator implements Comparator<Motif> {
 
  @Override
  public abstract int compare(Motif m1, Motif m2);
 
  /**
   * This overloads rather than overrides Object.equals, because it takes two Motif arguments.
   */
  public boolean equals(Motif m1, Motif m2) {
    return compare(m1, m2) == 0;
  }
 
}
