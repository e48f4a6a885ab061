package org.semanticweb.kaon2;

/**
 * Stores an integer index.
 */
public class IndexHolder {

    //////////////////////////////////////  Fields and Constructors  ////////////////////////////////////

    /**
     * The integer index stored in this object.
     */
    public final int index;

    /**
     * Constructor of this class, which initialises the stored index.
     */
    public IndexHolder(int index) { this.index=index; }
    
}
