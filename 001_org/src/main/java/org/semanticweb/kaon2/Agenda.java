package org.semanticweb.kaon2;

/**
 * A list of clauses to expand.
 * 
 */
public interface Agenda {
    /**
     * Reset the agenda.
     */
    public void reset();

    /**
     * @return The next clause to be expanded.
     */
    public Clause2 current();

    /**
     * @return <code>true</code> if there is at least one more clause to
     *         expand.
     */
    public boolean hasNext();

    /**
     * Inserts the supplied clause.
     */
    public void push(Clause2 clause);

    /**
     * Notify the agenda of a dropped clause.
     */
    public void pop(Clause2 clause);
}
