/*
 * Tuple cursor that also reports a goal factory, flags, index arrays and default values alongside
 * its tuples.
 */
package org.semanticweb.kaon2;

public interface MetadataCursor extends TupleCursor {
    GoalFactory getMetadata();
    boolean[] getFlags();
    int[][] getIndexes();
    Object[] getDefaults();
}
