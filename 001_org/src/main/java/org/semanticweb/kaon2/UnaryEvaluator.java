/*
 * Abstract base for expressions with exactly one operand, such as NegationEvaluator. The
 * constructor rejects any other number of evaluators, and subclasses read the single operand from
 * argument when they evaluate.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;

public abstract class UnaryEvaluator extends ExpressionEvaluator {
    protected final ExpressionEvaluator argument;
    /**
     * Prefix of the error message; the operator name passed by the subclass is appended to it.
     */
    private static String errorPrefix = decode("");
    public UnaryEvaluator(String name,ExpressionEvaluator... evaluators) throws KAON2Exception {
        // For example, passing two evaluators throws a KAON2Exception before argument is set.
        if (evaluators.length!=1)
            throw new KAON2Exception(errorPrefix+name+"");
        this.argument=evaluators[0];
    }

    @Override
    public int getNumberOfArguments() {
        return 1;
    }

    @Override
    public ExpressionEvaluator getArgument(int index) {
        switch (index) {
            case 0: return argument;
        }
        // Any index other than 0, such as 1 or -1, throws.
        throw new IllegalArgumentException();
    }

    // Decodes an XOR-obfuscated string literal.
    private static String decode(String encoded) {
        // Each character is XORed with a key chosen by its position modulo 5, and the result is
        // interned.
        char[] chars=encoded.toCharArray();
        int i=0;
        do {
            int key;
            switch (i%5) {
                case 0: key=88; break;
                case 1: key=90; break;
                case 2: key=78; break;
                case 3: key=17; break;
                default: key=79; break;
            }
            chars[i]=(char)(chars[i]^key);
            i++;
        } while (i<chars.length);
        return new String(chars).intern();
    }
}
