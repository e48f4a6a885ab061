/*
 * Evaluates a binary comparison built-in by evaluating both child evaluators against the same
 * substitution, extracting their term values and handing the pair to one of the abstract compare
 * methods, each of which a subclass implements for one relation. Two strings go to compareStrings.
 * Two numbers are both converted to the higher of their NumberUtils ranks and compared in that
 * type. The boolean outcome is wrapped as a constant term from KAON2Manager.factory(), and an
 * unsupported pairing raises KAON2Exception with one of the two texts in messages.
 */
package org.semanticweb.kaon2;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluatorContext;

public abstract class ComparisonEvaluator extends BinaryEvaluatorBase {

	public ComparisonEvaluator(ExpressionEvaluator left, ExpressionEvaluator right) {
		super(left, right);
	}

	public ComparisonEvaluator(String message, ExpressionEvaluator... children)
			throws KAON2Exception {
		super(message, children);
	}

	@SuppressWarnings("fallthrough")
	@Override
	public Term evaluate(ExpressionEvaluatorContext context,
			Term[] substitution) throws KAON2Exception {
		// The flag is read once per call from the static ExpressionParser.controlFlag; when it is
		// 0, each matched branch returns its Boolean constant at once.
		int flag=ExpressionParser.controlFlag;
		Object leftValue=ExpressionParser.getTermValue(left.evaluate(context, substitution));
		Object rightValue=ExpressionParser.getTermValue(right.evaluate(context, substitution));
		boolean result;
		// Strings are tested first, and a String paired with a Number passes neither test, so it
		// reaches the exception at the end.
		if (leftValue instanceof String && rightValue instanceof String) {
			result=compareStrings((String) leftValue, (String) rightValue);
			if (flag==0)
				return KAON2Manager.factory().constant(result?Boolean.TRUE:Boolean.FALSE);
		}
		if (leftValue instanceof Number && rightValue instanceof Number) {
			// Both values are compared at the wider of their two numeric ranks.
			switch (Math.max(NumberUtils.rank((Number)leftValue),NumberUtils.rank((Number)rightValue))) {
			case 0: // byte
				result=compareBytes(((Number)leftValue).byteValue(),((Number)rightValue).byteValue());
				if (flag==0) break;
			case 1: // short
				result=compareShorts(((Number)leftValue).shortValue(),((Number)rightValue).shortValue());
				if (flag==0) break;
			case 2: // int
				result=compareInts(((Number)leftValue).intValue(),((Number)rightValue).intValue());
				if (flag==0) break;
			case 3: // long
				result=compareLongs(((Number)leftValue).longValue(),((Number)rightValue).longValue());
				if (flag==0) break;
			case 4: // float
				result=compareFloats(((Number)leftValue).floatValue(),((Number)rightValue).floatValue());
				if (flag==0) break;
			case 5: // double
				result=compareDoubles(((Number)leftValue).doubleValue(),((Number)rightValue).doubleValue());
				if (flag==0) break;
			case 6: // BigInteger
				// The lower-ranked operand is widened by NumberUtils.toBigInteger, so both sides
				// share one exact representation.
				result=compareBigIntegers(NumberUtils.toBigInteger((Number)leftValue),NumberUtils.toBigInteger((Number) rightValue));
				if (flag==0) break;
			case 7: // BigDecimal
				result=compareBigDecimals(NumberUtils.toBigDecimal((Number)leftValue),NumberUtils.toBigDecimal((Number) rightValue));
				if (flag==0) break;
			// A rank outside 0 to 7 has no comparison type and raises messages[1].
			default:
				throw new KAON2Exception(messages[1]);
			}
			if (flag==0)
				return KAON2Manager.factory().constant(result?Boolean.TRUE:Boolean.FALSE);
		}
		// Reached for mixed types and for any value that is neither a String nor a Number.
		throw new KAON2Exception(messages[0]);
	}

	/**
	 * Each compare method returns true when the subclass's relation holds from a to b; the operand
	 * order matches left then right.
	 */
	protected abstract boolean compareStrings(String a, String b);

	protected abstract boolean compareBytes(byte a, byte b);

	protected abstract boolean compareShorts(short a, short b);

	protected abstract boolean compareInts(int a, int b);

	protected abstract boolean compareLongs(long a, long b);

	protected abstract boolean compareFloats(float a, float b);

	protected abstract boolean compareDoubles(double a, double b);

	protected abstract boolean compareBigIntegers(BigInteger a, BigInteger b);

	protected abstract boolean compareBigDecimals(BigDecimal a, BigDecimal b);

    /**
     * Index 0 is the text for operands that cannot be compared, and index 1 is the text for an
     * unsupported numeric rank; both are filled once when the class loads.
     */
    private static String[] messages;
    // Decodes the obfuscated message strings.
    static {
    	String[] s=new String[2];
    	char[] chars="".toCharArray();
    	int i=0;
    	do {
    		char c=chars[i];
    		switch (i % 5) {
	   	    		case 0: c^=7; break;
	   	    		case 1: c^=97; break;
	   	    		case 2: c^=35; break;
	   	    		case 3: c^=45; break;
    		default: c^=41; break;
    		}
    		chars[i]=c;
    		i++;
    	}
    	while (i<chars.length);
    	s[0]=new String(chars).intern();
    	chars="".toCharArray();
    	i=0;
    	do {
    		char c=chars[i];
    		switch (i % 5) {
	   	    		case 0: c^=7; break;
	   	    		case 1: c^=97; break;
	   	    		case 2: c^=35; break;
	   	    		case 3: c^=45; break;
    		default: c^=41; break;
    		}
    		chars[i]=c;
    		i++;
    	}
    	while (i<chars.length);
    	s[1]=new String(chars).intern();
    	messages=s;

    }
}
