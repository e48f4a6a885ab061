/*
 * Keeps a per-tuple add count beside a JoinStep index, so a tuple added twice stays indexed until
 * it is removed twice; removeTuple drops it from the index and tells listeners only when its count
 * reaches zero.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.logic.Predicate;

public class CountingPredicateIndex extends JoinStep {

  protected static final int INITIAL_CAPACITY = 512;

  /** How often each tuple index has been added; grown in blocks of {@link #INITIAL_CAPACITY}. */
  protected int[] counts;

  public CountingPredicateIndex(Predicate base, IndexDescriptor key) {
    super(base, key, false);
    this.counts = new int[INITIAL_CAPACITY];
  }

  @Override
  public boolean addTuple(Object[] values) {
    int index = this.index.insert(values, this.flags);
    this.ensureCapacity(index);
    // The count grows on every add, even when the tuple was already present and true is returned
    // without notifying listeners.
    ++this.counts[index];
    if (!this.flags[0]) {
      for (int i = listeners.size() - 1; i >= 0; --i) {
        this.listeners.get(i).tupleAdded(values, index);
        if (AxiomAccessor.cancelled) break;
      }
      return false;
    }
    return true;
  }

  @Override
  public boolean removeTuple(Object[] values) {
    int index = this.index.indexOf(values);
    if (index != -1) {
      if (--this.counts[index] == 0) {
        this.index.remove(values);
        for (int i = listeners.size() - 1; i >= 0; --i) {
          this.listeners.get(i).tupleRemoved(values, index);
          if (AxiomAccessor.cancelled) break;
        }
        return true;
      }
    }
    return false;
  }

  protected void ensureCapacity(int value) {
    if (value >= this.counts.length) {
      // Rounds up to the next multiple of 512 above the index: index 512 gives 1024, and index
      // 1300 gives 1536.
      int[] counts = new int[(value / INITIAL_CAPACITY + 1) * INITIAL_CAPACITY];
      System.arraycopy(this.counts, 0, counts, 0, this.counts.length);
      this.counts = counts;
    }
  }

}
