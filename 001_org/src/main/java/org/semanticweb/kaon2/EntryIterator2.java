package org.semanticweb.kaon2;

import java.util.Iterator;

/**
 * This class provides a ready-to-use <tt>Iterator</tt> implementation.
 */
public class EntryIterator2 extends StoreIterator implements Iterator {

    /**
     * Initializes the superclass.
     */
    protected EntryIterator2(final ParserOptions outer) {
    	super(outer);
    }
    
    public Object next() {
    	return advance().getValue();
    }
}
