/*
 * Singly linked chain of literals built by prepending; literal and next never change, and only the
 * marked flag, which starts false, can be updated.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.logic.Literal;

public class LiteralChain {
    
	protected final Literal literal;
    protected final LiteralChain next;
    protected boolean marked;
    
    public LiteralChain(Literal literal, LiteralChain next) {
        this.literal=literal;
        this.next=next;
        marked=false;
    }
    
}
