/*
 * Expression evaluator for a fixed term: evaluate ignores its context and parameters and always
 * returns the term given at construction, and it reports zero arguments.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluatorContext;

public class ConstantEvaluator extends ExpressionEvaluator {

    protected final Term term_;

    public ConstantEvaluator(Term term) {
        term_=term;
    }

    @Override
    public Term evaluate(ExpressionEvaluatorContext context, Term[] params) {
        return term_;
    }

    @Override
    public int getNumberOfArguments() {
        return 0;
    }

    @Override
    public ExpressionEvaluator getArgument(int index) {
        // With zero arguments every index is out of range, so any call throws.
        throw new IllegalArgumentException();
    }
    
    /**
     * Returns the same term that evaluate gives, typed as Object.
     */
    public Object getValue() {
        return term_;
    }

}
