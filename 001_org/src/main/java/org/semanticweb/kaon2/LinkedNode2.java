package org.semanticweb.kaon2;

public class LinkedNode2<F> {
    
    /**
     * The value stored.
     */
    public F value;
    
    /**
     * The next element in the list or <tt>null</tt> if there is no next element.
     */
    public LinkedNode2<F> next;
    
    /**
     * Constructs a new node with a given value.
     * 
     * @param value the node's value.
     * @param next the next element in the list or <tt>null</tt> if the element is last in the list.
     */
    public LinkedNode2(final F value, final LinkedNode2<F> next) {
        this.value=value;
        this.next=next;
    }
}
