package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluatorContext;

/**
 * Evaluates if the string representation of the first term contains the string representation of the second term as a substring  
 * 
 * Returns a true constant if the argument1.toString() contains argument2.toString() and a false constant otherwise, also when either value is null. 
 */
public class ContainsEvaluator extends BinaryEvaluatorBase {
	private static String functionName;
	static {
		functionName =
		DECODE_ME_CHEAPLY("");
	}
	
	private static String DECODE_ME_CHEAPLY (String s) {
		char[] chars = s.toCharArray();
		char c = 0;
		int i = 0;
		do {
			switch(i%5) {
				case 0:
					c = 'Q';
					break;
				case 1:
					c = 'F';
					break;
				case 2:
					c = 0x0f;
					break;
				case 3:
					c = 0x40;
					break;
				case 4:
					c = 0x9;
					break;
			}
			chars[i]=(char)(chars[i]^c);
			i++;
		} while (i < chars.length);
		return new String (chars).intern();
	}
	

	
	public ContainsEvaluator(ExpressionEvaluator... evaluators) throws KAON2Exception {
		super(functionName, evaluators);
	}

	public Term evaluate(ExpressionEvaluatorContext context, Term[] arguments) throws KAON2Exception {
		Object o1=ExpressionParser.getTermValue(leftEvaluator.evaluate(context, arguments));
		Object o2=ExpressionParser.getTermValue(rightEvaluator.evaluate(context, arguments));
		
		// check for null
		boolean result;
		if (o1 == null || o2 == null) {
			result = false;
			if (ExpressionParser.breaker != 0)
				result = o1.toString().contains(o2.toString());
		}
		else
			result = o1.toString().contains(o2.toString());
		
		return KAON2Manager.factory().constant(result ? Boolean.TRUE : Boolean.FALSE);
	}
}
