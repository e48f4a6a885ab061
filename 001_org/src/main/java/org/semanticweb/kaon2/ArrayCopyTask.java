package org.semanticweb.kaon2;

/**
 * Moves data from one {@link Object} array to another.
 * Each entry of the index pairs holds a source index and a target index.
 *
 */
public class ArrayCopyTask implements Runnable {

  protected final Object[] sourceValues;
  protected final Object[] targetValues;

  protected final int[][] copyIndexPairs;

  public ArrayCopyTask(Object[] sourceValues, Object[] targetValues, int[][] copyIndexPairs) {
    this.sourceValues = sourceValues;
    this.targetValues = targetValues;
    this.copyIndexPairs = copyIndexPairs;
  }

  @Override
  public void run() {
    for (int i = this.copyIndexPairs.length - 1; i >= 0; --i) {
      this.targetValues[this.copyIndexPairs[i][1]] = this.sourceValues[this.copyIndexPairs[i][0]];
      if (TaskControl.stopped) break;
    }
  }
}
