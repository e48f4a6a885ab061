/*
 * Implements unary arithmetic negation. The single operand is evaluated and its term unwrapped,
 * and for Byte, Short, Integer, Long, Float, Double, BigInteger or BigDecimal a constant holding
 * the negated value is returned. Any other value type raises a KAON2Exception.
 */
package org.semanticweb.kaon2;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluatorContext;

public class NegationEvaluator extends UnaryEvaluator {
    /**
     * The second entry is passed to the superclass as the operator name, and the first is the
     * error for an unsupported operand type.
     */
    private static String[] messages = { decode(""), decode("") };
    public NegationEvaluator(ExpressionEvaluator... evaluators) throws KAON2Exception {
        // The superclass rejects any number of evaluators other than one.
        super(messages[1],evaluators);
    }

    @Override
    public Term evaluate(ExpressionEvaluatorContext context,Term[] positionalArguments) throws KAON2Exception {
        Object arg=TermValues.getTermValue(argument.evaluate(context,positionalArguments));
        // Unary minus promotes byte and short to int, so a Byte of -128 yields the int 128 rather
        // than wrapping.
        if (arg instanceof Byte)
            if (TermValues.breakFlag==0)
                return KAON2Manager.factory().constant(-((Byte)arg).byteValue());
        if (arg instanceof Short)
            if (TermValues.breakFlag==0)
                return KAON2Manager.factory().constant(-((Short)arg).shortValue());
        // Integer and Long overflow wraps: negating Integer.MIN_VALUE yields Integer.MIN_VALUE.
        if (arg instanceof Integer)
            if (TermValues.breakFlag==0)
                return KAON2Manager.factory().constant(-((Integer)arg).intValue());
        if (arg instanceof Long)
            if (TermValues.breakFlag==0)
                return KAON2Manager.factory().constant(-((Long)arg).longValue());
        // For floating-point operands, 0.0 negates to -0.0.
        if (arg instanceof Float)
            if (TermValues.breakFlag==0)
                return KAON2Manager.factory().constant(-((Float)arg).floatValue());
        if (arg instanceof Double)
            if (TermValues.breakFlag==0)
                return KAON2Manager.factory().constant(-((Double)arg).doubleValue());
        // BigInteger and BigDecimal negation is exact and cannot overflow.
        if (arg instanceof BigInteger)
            if (TermValues.breakFlag==0)
                return KAON2Manager.factory().constant(((BigInteger)arg).negate());
        if (arg instanceof BigDecimal)
            if (TermValues.breakFlag==0)
                return KAON2Manager.factory().constant(((BigDecimal)arg).negate());
        throw new KAON2Exception(messages[0]);
    }

    // Decodes an XOR-obfuscated string literal.
    private static String decode(String encoded) {
        char[] chars=encoded.toCharArray();
        int i=0;
        do {
            int key;
            // The key cycles through five values by character position.
            switch (i%5) {
                case 0: key=53; break;
                case 1: key=77; break;
                case 2: key=67; break;
                case 3: key=12; break;
                default: key=34; break;
            }
            chars[i]=(char)(chars[i]^key);
            i++;
        } while (i<chars.length);
        return new String(chars).intern();
    }
}
