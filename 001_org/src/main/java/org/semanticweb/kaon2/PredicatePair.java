/*
 * Holds two predicate symbols in fixed, final fields; equality is by identity since equals and
 * hashCode are not overridden.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.logic.PredicateSymbol;

public class PredicatePair {

    public final PredicateSymbol first;
    public final PredicateSymbol second;

    public PredicatePair(PredicateSymbol first, PredicateSymbol second) {
        this.first = first;
        this.second = second;
    }
}
