/*
 * Creates a rule evaluator from a global table, a rule, a delta index and the required-type flags.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.logic.Rule;

public interface RuleEvaluatorFactory {
    RuleEvaluator createEvaluator(PredicateTable globalTable,Rule rule,int deltaIndex,boolean[] requiredTypes) throws KAON2Exception;
}
