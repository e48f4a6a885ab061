/*
 * Type test that accepts a value only when it is an Individual; the argument evaluators and the
 * reporting of the test result are left to TypeTestEvaluator.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;

public class IndividualEvaluator extends TypeTestEvaluator {

	public IndividualEvaluator(ExpressionEvaluator... args) throws KAON2Exception {
        super(args);
    }
    
    @Override
    protected boolean matches(Object value) {
        // A null value fails, because instanceof is false for null.
        return (value instanceof Individual);
    }
}
