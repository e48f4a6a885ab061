package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Literal;
import org.semanticweb.kaon2.api.logic.PredicateSymbol;
import org.semanticweb.kaon2.api.logic.Rule;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;

public class RuleRewriter {
    public RuleRewriter(Rule rule, int counter) {
        Literal originalHead = rule.getHeadLiteral(0);

        // The delegating predicate has the original head's arity and a name
        // built from the prefix and the counter.
        headPredicate = KAON2Manager.factory().predicateSymbol(predicatePrefix
                + counter, originalHead.getArity());
        // The rewritten rule's head is the delegating predicate.
        Literal newHead = originalHead.replacePredicateAndPolarity(true,
                headPredicate);
        rewrittenRule = rule.replaceHeadOrBody(new Formula[] { newHead }, null);

        // The bridge rule calls the delegating predicate, and derives the
        // original head predicate if the call succeeded.
        Term[] termArgs = new Term[originalHead.getArity()];
        for (int idx = 0; idx < termArgs.length; ++idx) {
            termArgs[idx] = KAON2Manager.factory().variable("" + idx);
            if (RewriteSettings.singlePass)
                break;
        }
        final Variable module = (originalHead.getModule() == null) ? null
                : KAON2Manager.factory().variable("" + termArgs.length);
        bridgeRule = KAON2Manager.factory().rule(
                KAON2Manager.factory().literal(module, true, originalHead
                        .getPredicate(), termArgs),
                new Formula[] { KAON2Manager.factory().literal(module, true,
                        headPredicate, termArgs) });
    }

    protected static final String predicatePrefix;

    public final PredicateSymbol headPredicate;

    public final Rule rewrittenRule;

    public final Rule bridgeRule;

    static {
        predicatePrefix = "".intern();
    }
}
