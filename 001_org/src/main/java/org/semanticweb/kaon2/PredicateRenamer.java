package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;

public class PredicateRenamer implements LiteralTransformer {
    public final Predicate original_;
    public final Predicate replacement_;
    
    public PredicateRenamer(Predicate predicate) {
        original_=predicate;
        replacement_=DatalogRewriter.withPrefix(predicate);
    }
    
    public Literal replace(Literal literal) {
        return literal.replacePredicate(replacement_);
    }
}
