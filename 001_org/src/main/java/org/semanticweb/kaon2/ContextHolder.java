package org.semanticweb.kaon2;

/**
 * Holds a set of clause lists.
 */
public class ContextHolder {
    
    /**
     * The clause lists held by this object.
     */
    public final ClauseLists state;
    
    /**
     * Create a holder with new clause lists.
     */
    public ContextHolder() {
        state=new ClauseLists();
    }

}
