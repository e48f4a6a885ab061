package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;

public interface PredicateSource {

    /**
     * Return the predicate.
     */
    Predicate getPredicate();
    
    RuleHead getHead();
    
    boolean isFlagged();
    
    int getCount();
    
    boolean isCompiled();
    
    /**
     * Rewrite a literal.
     * 
     * @param literal
     * @param noCut
     * @throws KAON2Exception
     */
    int rewriteLiteral(Literal literal,boolean[] noCut) throws KAON2Exception;

}
