package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;

/**
 * Describes a standard substitution that replaces the predicate of a literal with 
 * another one, i.e., a.(X1,...,Xn) turns into b.(X1,...,Xn).
 */
public class PredicateSubstitution implements LiteralTransformer {
    
    protected final Predicate predicate;
    protected final Substitution substitution;
    
    /**
     * Construct a new transformation.
     *
     * @param predicate the new predicate to replace the original one.
     * @param substitution the substitution to be applied
     */
    public PredicateSubstitution(Predicate predicate,Substitution substitution) {
        this.predicate=predicate;
        this.substitution=substitution;
    }
    
    /**
     * Transform a literal.
     *
     * @param literal the original literal.
     * @return the transformed version of the literal or possibly another atom.
     * @throws KAON2Exception in case that something went wrong
     */
    public Literal transform(Literal literal) throws KAON2Exception {
        return LiteralBuilder.build(literal.isPositive(),predicate,literal.getArguments(),substitution);
    }

}
