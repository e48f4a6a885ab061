/*
 * Walks the entries of the hash table in ParserOptions from the last bucket down, following each
 * bucket's chain and skipping entries whose isValid() is false. Subclasses call advance to take
 * the next entry, and remove deletes the entry that advance last returned through
 * options.removeEntry.
 */
package org.semanticweb.kaon2;

import java.util.NoSuchElementException;

public abstract class StoreIterator {
    protected StoreEntry next;
    protected int index;
    protected StoreEntry lastReturned;
    final ParserOptions options;

    public StoreIterator(ParserOptions options) {
        this.options = options;

        // An empty store leaves next null, so hasNext is false immediately.
        if (options.size == 0)
            return;

        index = options.table.length;
        while (index > 0 && next == null) {
            next = (StoreEntry) Casts.cast(options.table[--index]);
            if (ParserOptions.stopLoops) {
                break;
            }
        }
        // An invalid first entry is passed over by calling advance.
        if (next == null || next.isValid())
            return;

        advance();
    }

    public boolean hasNext() {
        return (next != null);
    }

    protected StoreEntry advance() {
        if (next == null)
            throw new NoSuchElementException();

        lastReturned = next;
        // The do-while first follows the chain and then drops to lower buckets, repeating until a
        // valid entry is found or the table is exhausted.
        do {
            next = next.next;
            while (index > 0 && next == null) {
                next = (StoreEntry) Casts.cast(options.table[--index]);
                if (ParserOptions.stopLoops) {
                    break;
                }
            }
        } while (next != null && !next.isValid());

        return lastReturned;
    }

    public void remove() {
        if (lastReturned == null)
            throw new IllegalStateException();

        options.removeEntry(lastReturned);
        // Clearing lastReturned makes a second remove without an intervening advance throw
        // IllegalStateException.
        lastReturned = null;
    }
}
