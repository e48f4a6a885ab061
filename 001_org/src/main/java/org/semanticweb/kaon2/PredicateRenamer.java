/*
 * Rewriting that renames one predicate: the replacement is computed once from the given predicate
 * by DatalogRewriter.withPrefix, and replace swaps a literal's predicate for it.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;

public class PredicateRenamer implements Rewriting {
    public final Predicate original;
    public final Predicate replacement;
    
    public PredicateRenamer(Predicate predicate) {
        original=predicate;
        replacement=DatalogRewriter.withPrefix(predicate);
    }
    
    public Literal replace(Literal literal) {
        // The literal's predicate is not compared with original; whatever it is, it becomes
        // replacement.
        return literal.replacePredicate(replacement);
    }
}
