package org.semanticweb.kaon2;

import java.io.Serializable;

/**
 * Acts as a serializable wrapper for an <code>int</code> value.
 */
public final class IntHolder implements Serializable {    
	private static final long serialVersionUID=2401276516316049721L;
	
	protected final int value;
    
    /**
     * Creates a new wrapper.
     * 
     * @param value the value to store in the wrapper
     */
    public IntHolder(int value) {
        this.value=value;
    }
    
    /**
     * @return the value held in this wrapper
     */
    public int getValue() {
        return value;
    }
}
