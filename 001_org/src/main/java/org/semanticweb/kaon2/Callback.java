package org.semanticweb.kaon2;

/** Callback used for iterations. */
public interface Callback<E> {

    /** Accept the element. */
    public void accept(E element);
}
