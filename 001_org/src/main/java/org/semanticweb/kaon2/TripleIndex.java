/*
 * Stores entries in a three-level tree of IndexedValues2 nodes. The levels are keyed by the start
 * index of a two-argument expression, then the start index of its first argument, then that of its
 * second. add and remove validate the key and walk the path; add creates missing levels, while
 * remove only looks them up. The getBy lookups walk one, two or three levels by raw integer keys
 * and return an empty cursor when a level is missing. The root store sits in a LazyBox: add and
 * remove call evaluate before touching it, but the lookups read its value directly.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

/**
 * An index of entries keyed by a binary expression and the start indices of
 * its two non-variable arguments.
 * 
 */
public final class TripleIndex<E> {
    /**
     * Root of the three-level tree, wrapped in a LazyBox whose evaluate is called before any
     * change.
     */
    protected final LazyBox<E> index;

    public TripleIndex() {
        this.index = new LazyBox<E>(false, new IndexedStore<E>());
    }

    public TripleIndex(final TripleIndex<E> file) {
        // Wraps the other index's root store rather than a new one, with the box's flag set to
        // true; what evaluate then does is decided by LazyBox.
        this.index = new LazyBox<E>(true, file.index.value);
    }

    public void add(final ExpressionBase key, final int entry, final E origin) {
        // sharedFlag is read once on entry, so the counter update matches the flag's value when
        // the call began.
        final boolean measureAxiomOrigins = sharedFlag;

        // The key must have exactly two arguments.
        if (key.getKind() != 2)
            throw new IllegalArgumentException();

        // The first argument must be a non-variable term.
        final ExpressionBase right = key.copyWithIndex(0);
        if (right.getKind() != 0
                || right instanceof VariableTerm)
            throw new IllegalArgumentException();

        // The second argument must be a non-variable term.
        final ExpressionBase type = key.copyWithIndex(1);
        if (type.getKind() != 0
                || type instanceof VariableTerm)
            throw new IllegalArgumentException();

        // evaluate runs before the walk so the root is prepared for obtainChild.
        index.evaluate();
        // obtainChild creates any missing level. The last argument is false at the first two
        // levels and true at the third, where the entry is finally added.
        index.value.obtainChild(key.getStartIndex(), false).obtainChild(right.getStartIndex(),
                false)
                .obtainChild(type.getStartIndex(), true).add(key, entry, origin);
        if (measureAxiomOrigins)
            ++KAON2Exception.counter;
    }

    public boolean remove(final ExpressionBase key, final int entry,
            final E origin) {
        // The key must have exactly two arguments.
        if (key.getKind() != 2)
            throw new IllegalArgumentException();

        // The first argument must be a non-variable term.
        final ExpressionBase right = key.copyWithIndex(0);
        if (right.getKind() != 0
                || right instanceof VariableTerm)
            throw new IllegalArgumentException();

        // The second argument must be a non-variable term.
        final ExpressionBase type = key.copyWithIndex(1);
        if (type.getKind() != 0
                || type instanceof VariableTerm)
            throw new IllegalArgumentException();

        // Try to find an index for the value.
        index.evaluate();
        // findChild is used instead of obtainChild, so remove never builds levels and returns
        // false as soon as any level is absent.
        IndexedValues2<E> store0 = index.value
                .findChild(key.getStartIndex());
        if (store0 != null) {
            store0 = store0.findChild(right
                    .getStartIndex());
            if (store0 != null) {
                store0 = store0.findChild(type.getStartIndex());
                if (store0 != null)
                    return store0.remove(key, entry, origin);
            }
        }
        return false;
    }

    /**
     * Unlike add and remove, the lookups do not call evaluate and read whatever the box currently
     * holds.
     */
    public Cursor2<E> getByFirst(final int firstKey) {
        final IndexedValues2<E> store0 = index.value
                .getChild(firstKey);
        if (store0 != null)
            return store0.entries();
        else
            return Casts.unchecked(EmptyIterator.INSTANCE);
    }

    public Cursor2<E> getBySecond(final int firstKey, final int secondKey) {
        final IndexedValues2<E> store0 = index.value
                .getChild(firstKey);
        if (store0 != null) {
            final IndexedValues2<E> store1 = store0.getChild(secondKey);
            if (store1 != null)
                return store1.entries();
        }
        return Casts.unchecked(EmptyIterator.INSTANCE);
    }

    public Cursor2<E> getByThird(final int firstKey, final int secondKey,
            final int thirdKey) {
        final IndexedValues2<E> store0 = index.value
                .getChild(firstKey);
        if (store0 != null) {
            final IndexedValues2<E> store1 = store0.getChild(secondKey);
            if (store1 != null) {
                final IndexedValues2<E> store2 = store1.getChild(thirdKey);
                if (store2 != null) {
                    return store2.entries();
                }
            }
        }
        return Casts.unchecked(EmptyIterator.INSTANCE);
    }

    public void clear() {
        // Replaces the root with a fresh store and clears the pending flag. The source's box keeps
        // its own reference, so clearing a copy does not empty the index it was built from.
        index.pending = false;
        index.value = new IndexedStore<E>();
    }

    /**
     * Static, so it is shared by every TripleIndex; add reads it once per call.
     */
    public static boolean sharedFlag;
}
