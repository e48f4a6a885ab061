/*
 * An ArrayNode over a slice of EqualityAtom elements, built by passing DEFAULT_SIDE, two zeros and
 * false to the ArrayNode constructor, that also holds a settable PairedTermMatch subject.
 */
package org.semanticweb.kaon2;

public final class ChainAtom extends ArrayNode {
    
    protected PairedTermMatch subject;

    public ChainAtom( EqualityAtom[] elements, 
                      int offset, 
                      int length ) {
        super( DEFAULT_SIDE, 0, 0, elements, offset, length, false );
    }

    public void setSubject( PairedTermMatch subject ) {
        this.subject = subject;
    }
    
    public PairedTermMatch getSubject() {
        return subject;
    }
    
}
