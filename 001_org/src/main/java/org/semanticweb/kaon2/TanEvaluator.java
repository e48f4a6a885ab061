/*
 * Built-in that computes the tangent of exactly one operand, applying Math.tan to the double value
 * supplied by DoubleFunctionEvaluator.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;

public class TanEvaluator extends DoubleFunctionEvaluator {


	public TanEvaluator(ExpressionEvaluator... children)
			throws KAON2Exception {
		super(children);
		// The check runs after super has stored the children in operands; any count other than one
		// is rejected.
		if (operands.length != 1)
			throw new KAON2Exception(errorMessage);
	}

	@Override
	protected double computeTan(double[] args) {
		// The argument is in radians, so tan(0) gives 0.0, and a NaN or infinite argument gives
		// NaN.
		return Math.tan(args[0]);
	}

    private static String errorMessage;
    // Decodes the obfuscated error message.
    static {
    	char[] chars="".toCharArray();
    	int i=0;
    	do {
    		char c=chars[i];
    		switch (i % 5) {
	   	    		case 0: c^=107; break;
	   	    		case 1: c^=12; break;
	   	    		case 2: c^=105; break;
	   	    		case 3: c^=55; break;
    		default: c^=102; break;
    		}
    		chars[i]=c;
    		i++;
    	}
    	while (i<chars.length);
    	errorMessage=new String(chars).intern();

    }
}
