/*
 * Presents the owner's values as a Collection without a separate store: iteration uses
 * EntryIterator2 over the owner, size reads its count field directly, and contains and clear go to
 * the owner.
 */
package org.semanticweb.kaon2;

import java.util.AbstractCollection;
import java.util.Iterator;

/**
 *  A live view of the values held by the owning {@link ParserOptions}.
 */

public class ValueCollection extends AbstractCollection {

    final ParserOptions owner;

    protected ValueCollection(ParserOptions owner) {
        this.owner = owner;
    }

    @Override
    public Iterator iterator() {
        return new EntryIterator2(owner);
    }

    @Override
    public boolean contains(Object o) {
        return owner.containsValue(o);
    }

    @Override
    public int size() {
        return owner.count;
    }

    @Override
    public void clear() {
        owner.clear();
    }
}
