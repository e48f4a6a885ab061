/*
 * Evaluates a logical AND over any number of operand expressions. Each operand is evaluated in
 * array order, its term is unwrapped with TermValues.getTermValue, and the value must be a
 * Boolean. The first false operand ends the loop with a false constant, and otherwise the result
 * is a true constant.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluatorContext;

public class AndEvaluator extends MultiArgumentEvaluator {
    /**
     * Message for a KAON2Exception raised when an operand yields a non-Boolean value; it is built
     * once when the class loads.
     */
    private static String errorMessage = decode("");
    public AndEvaluator(ExpressionEvaluator... evaluators) {
        super(evaluators);
    }

    @Override
    public Term evaluate(ExpressionEvaluatorContext context,Term[] positionalArguments) throws KAON2Exception {
        // Every operand gets the same context and positional arguments, and operands after the
        // first false one are never evaluated.
        ExpressionEvaluator[] arguments=evaluators;
        for (int i=0;i<arguments.length;++i) {
            Term argument=arguments[i].evaluate(context,positionalArguments);
            Object value=TermValues.getTermValue(argument);
            // The type check comes before the false test, so (true, 5) throws while (false, 5)
            // returns false without evaluating 5.
            if (!(value instanceof Boolean)) throw new KAON2Exception(errorMessage);
            if (Boolean.FALSE.equals(value))
                return KAON2Manager.factory().constant(Boolean.FALSE);
            if (TermValues.breakFlag!=0) break;
        }
        // Reached when no operand yields false, including the case of an empty evaluator array.
        return KAON2Manager.factory().constant(Boolean.TRUE);
    }

    // Decodes an XOR-obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars=encoded.toCharArray();
        int i=0;
        do {
            int key;
            // The key cycles through five values by character position, so character 7 uses the
            // key of case 2.
            switch (i%5) {
                case 0: key=61; break;
                case 1: key=60; break;
                case 2: key=41; break;
                case 3: key=7; break;
                default: key=51; break;
            }
            chars[i]=(char)(chars[i]^key);
            i++;
        } while (i<chars.length);
        return new String(chars).intern();
    }
}
