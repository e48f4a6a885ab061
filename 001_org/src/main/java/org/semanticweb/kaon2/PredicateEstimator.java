package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.Predicate;

public class PredicateEstimator extends AbstractPredicateHandler {

    //////////////////////////////////////  Fields and Constructors  ////////////////////////////////////

    /**
     * The builtin predicate resolver, to which this estimator belongs.
     */
    final BuiltinPredicateResolver resolver;

    /**
     * Creates the estimator.
     *
     * @param resolver The builtin resolver to which this predicate estimator belongs.
     * @param predicate The predicate symbol to which this estimator belongs.
     */
    public PredicateEstimator(BuiltinPredicateResolver resolver,Predicate predicate) {
        super(resolver,predicate);
        this.resolver=resolver;
    }

    //////////////////////////////////////  Public Methods  ////////////////////////////////////

    /**
     * Returns the number of bound arguments, or -100 if the literal is nullary,
     * not fully bound, or not accepted by the resolver.
     */
    public int estimate(Literal literal,boolean[] built) throws KAON2Exception {
        if (literal.getArity()==0) return -100;
        for (int i=0;i<built.length;i++) {
            if (!built[i]) return -100;
            if (EvaluationFlags.mode!=0) break;
        }
        if (!resolver.isBuiltinAllowed(literal)) return -100;
        return built.length;
    }

}
