/*
 * Chains the cursors of every bucket of an IndexedStore into one Cursor2. Each bucket's LazyBox is
 * evaluated only when the walk reaches it, and the position moves to the next bucket once the
 * current cursor is done.
 */
package org.semanticweb.kaon2;

import java.util.Iterator;

/**
 * Composite iterator over index nodes.
 */
public class CompositeIterator<F> implements Cursor2<F> {

    /** Iterates over entries to store. */
    protected Iterator<LazyBox<F>> entries;

    /** Cursor to store node.*/
    protected Cursor2<F> current;

    /**
     * Construct iterator.
     * @param store - indexed store.
     */
    public CompositeIterator(IndexedStore<F> store) {
        entries = store.buckets.values().iterator();
        // Starting from an empty cursor lets the first advance() go straight to the first bucket
        // with elements.
        current = (Cursor2<F>) Casts.cast(EmptyIterator.INSTANCE);
        advance();
    }

    public boolean isDone() {
        return current.isDone();
    }

    public void advance() {
        // The isDone guard keeps advance from stepping an exhausted cursor, such as the initial
        // empty one.
        if (!current.isDone())
            current.advance();
        // Empty buckets are skipped here. If TripleIndex.sharedFlag is set, the loop stops after
        // one evaluation even when that cursor is empty.
        while (current.isDone() && entries.hasNext()) {
            current = entries.next().value.evaluate();
            if (TripleIndex.sharedFlag) {
                break;
            }
        }
    }

    public ExpressionBase currentTerm() {
        return current.currentTerm();
    }

    public int currentIndex() {
        return current.currentIndex();
    }

    public F current() {
        return current.current();
    }

}
