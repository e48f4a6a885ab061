/*
 * Evaluates a greater-or-equal comparison. Each override gives the left >= right test for one
 * value type, from the primitives to BigInteger, BigDecimal and String, and the operands are
 * passed to ComparisonEvaluator.
 */
package org.semanticweb.kaon2;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;

public class GreaterOrEqualEvaluator extends ComparisonEvaluator {
	
	public GreaterOrEqualEvaluator(ExpressionEvaluator left,ExpressionEvaluator right) {
		super(left,right);
	}
	
	/**
	 * The variadic form passes operatorName to the superclass along with the operands.
	 */
	public GreaterOrEqualEvaluator(ExpressionEvaluator... subexpressions) throws KAON2Exception {
		super(operatorName,subexpressions);
	}

	@Override
	protected boolean compareStrings(String left,String right) {
		// Compares by UTF-16 code units, so "b" >= "abc" is true and uppercase letters sort before
		// lowercase ones.
		return left.compareTo(right)>=0;
	}
	
	@Override
	protected boolean compareBytes(byte left,byte right) {
		return left>=right;
	}
	
	@Override
	protected boolean compareShorts(short left,short right) {
		return left>=right;
	}
	
	@Override
	protected boolean compareInts(int left,int right) {
		return left>=right;
	}
	
	@Override
	protected boolean compareLongs(long left,long right) {
		return left>=right;
	}
	
	@Override
	protected boolean compareFloats(float left,float right) {
		// Any NaN operand makes the result false, even NaN >= NaN, while -0.0f >= 0.0f is true.
		return left>=right;
	}
	
	@Override
	protected boolean compareDoubles(double left,double right) {
		return left>=right;
	}
	
	@Override
	protected boolean compareBigIntegers(BigInteger left,BigInteger right) {
		return left.compareTo(right)>=0;
	}
	
	@Override
	protected boolean compareBigDecimals(BigDecimal left,BigDecimal right) {
		// compareTo ignores scale, so 2.0 >= 2.00 holds in both directions.
		return left.compareTo(right)>=0;
	}

	private static final String operatorName;
	static {
		// XOR-decodes the stored string
		char[] chars="".toCharArray();
		for (int i=0;i<chars.length;i++) {
			int key;
			switch (i%5) {
			case 0: key=124; break;
			case 1: key=124; break;
			case 2: key=28; break;
			case 3: key=80; break;
			default: key=79; break;
			}
			chars[i]=(char)(chars[i]^key);
		}
		operatorName=new String(chars).intern();
	}
}
