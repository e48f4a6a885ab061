/*
 * Declares a cursor that steps through items, exposing the current item, its term and its index.
 */
package org.semanticweb.kaon2;

public interface Cursor2<F> {
    public boolean isDone();
    public void advance();
    public ExpressionBase currentTerm();
    public int currentIndex();
    public F current();
}
