/*
 * Presents a single object as an indexed sequence of size one.
 */
package org.semanticweb.kaon2;

import java.io.Serializable;

public class ValueHolder implements IndexedAccess,Serializable {

    private static final long serialVersion=2066286220185363879L;

    //////////////////////////////////////  Fields and Constructors  ////////////////////////////////////

    protected final Object value;

    public ValueHolder(Object value) { this.value=value; }

    //////////////////////////////////////  Public Methods  ////////////////////////////////////

    public int size() { return 1; }
    /**
     * The index is not checked, so any index returns the value, even though size reports 1.
     */
    public Object get(int i) { return value; }
   
}
