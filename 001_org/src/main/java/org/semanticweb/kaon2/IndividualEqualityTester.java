/*
 * Decides whether two objects are equal. Two constants compare by identity or equals, and a
 * constant paired with an Individual is never equal. All other pairs are equal exactly when some
 * rule in predicates.rules holds for them.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.owl.elements.Individual;

/**
 * Equality test with additional individual equality constraints
 */
public final class IndividualEqualityTester implements EqualityTester {
    final EqualityPredicates predicates;

    protected IndividualEqualityTester(EqualityPredicates predicates) {
        this.predicates = predicates;
    }

    public boolean areEqual(Object left, Object right) throws KAON2Exception {
        // A constant paired with something that is neither a constant nor an Individual falls
        // through to the rules.
        if (ConstantResolver.isConstant(left)) {
            if (ConstantResolver.isConstant(right)) {
                return left == right || (left != null && left.equals(right));
            } else if (right instanceof Individual)
                return false;
        } else if (left instanceof Individual && ConstantResolver.isConstant(right))
            return false;
        for (EqualityRule rule : predicates.rules) {
            if (rule.holds(left, right))
                return true;
            // When AxiomProcessor.reverting is set, only the first rule is tried.
            if (AxiomProcessor.reverting) {
                break;
            }
        }
        return false;
    }
}
