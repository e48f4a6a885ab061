/*
 * Computes the maximum of a list of numbers, with one method for each numeric type. Each method
 * starts from the first value and keeps any later value that is greater. Every value is first
 * converted to the method's type, so the result depends on that conversion. Each method reads
 * values[0], so an empty array fails.
 */
package org.semanticweb.kaon2;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;

/**
 * A class that represents a max operation
 */
public class MaxEvaluator extends NumberUtils {
	
	public MaxEvaluator(ExpressionEvaluator... arguments) {
		super(arguments);
	}
   
	@Override
    protected byte maxByte(Number[] values){
    	// A single-element array returns that element, after conversion.
    	byte ret=values[0].byteValue();
        for (int i=1;i<values.length;++i) {
            // byteValue narrows before the comparison: an Integer 300 becomes 44, so it can lose
            // to a smaller value.
            byte testValue=values[i].byteValue();
            if (testValue>ret)
                ret=testValue;
            if (ExpressionParser.breaker != 0)
                break;
        }
        return ret;
    }
    
	@Override
    protected short maxShort(Number[] values){
    	short ret=values[0].shortValue();
        for (int i=1;i<values.length;++i) {
            short testValue=values[i].shortValue();
            if (testValue>ret)
                ret=testValue;
            if (ExpressionParser.breaker != 0)
                break;
        }
        return ret;
    }
    
	@Override
    protected int maxInt(Number[] values){
    	// Long values outside the int range are truncated to their low 32 bits before they are
    	// compared.
    	int ret=values[0].intValue();
        for (int i=1;i<values.length;++i) {
            int testValue=values[i].intValue();
            if (testValue>ret)
                ret=testValue;
            if (ExpressionParser.breaker != 0)
                break;
        }
        return ret;
    }
    
	@Override
    protected long maxLong(Number[] values){
    	long ret=values[0].longValue();
        for (int i=1;i<values.length;++i) {
            long testValue=values[i].longValue();
            if (testValue>ret)
                ret=testValue;
            if (ExpressionParser.breaker != 0)
                break;
        }
        return ret;
    }
    
	@Override
    protected float maxFloat(Number[] values){
    	// NaN is never greater than anything, so {1, NaN} gives 1, but {NaN, 1} gives NaN because
    	// a leading NaN is never replaced.
    	float ret=values[0].floatValue();
        for (int i=1;i<values.length;++i) {
            float testValue=values[i].floatValue();
            if (testValue>ret)
                ret=testValue;
            if (ExpressionParser.breaker != 0)
                break;
        }
        return ret;
    }
    
	@Override
    protected double maxDouble(Number[] values){
    	double ret=values[0].doubleValue();
        for (int i=1;i<values.length;++i) {
            double testValue=values[i].doubleValue();
            if (testValue>ret)
                ret=testValue;
            if (ExpressionParser.breaker != 0)
                break;
        }
        return ret;
    }
    
	@Override
    protected BigInteger maxBigInteger(Number[] values) throws KAON2Exception {
    	// toBigInteger can throw KAON2Exception for values it cannot convert; that exception
    	// propagates.
    	BigInteger ret=toBigInteger(values[0]);
        for (int i=1;i<values.length;++i) {
            BigInteger testValue=toBigInteger(values[i]);
            ret=ret.max(testValue);
            if (ExpressionParser.breaker != 0)
                break;
        }
        return ret;
    }

	@Override
    protected BigDecimal maxBigDecimal(Number[] values) throws KAON2Exception {
    	BigDecimal ret=toBigDecimal(values[0]);
        for (int i=1;i<values.length;++i) {
            BigDecimal testValue=toBigDecimal(values[i]);
            // BigDecimal.max returns the receiver when the values compare equal, so for {2.0,
            // 2.00} the first scale, 2.0, is kept.
            ret=ret.max(testValue);
            if (ExpressionParser.breaker != 0)
                break;
        }
        return ret;
    }
}
