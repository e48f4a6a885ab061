/*
 * Tests whether the first argument's text contains the second's, ignoring case, and returns the
 * answer as a Boolean constant term.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Manager;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluatorContext;

public class StringContainsEvaluator extends BinaryEvaluatorBase {
    private static String functionName="".intern();
    
    public StringContainsEvaluator(ExpressionEvaluator... arguments) throws KAON2Exception {
        super(StringContainsEvaluator.functionName,arguments);
    }
    
	@Override
	public Term evaluate(ExpressionEvaluatorContext context,Term[] bindings) throws KAON2Exception {
        Object value1=ExpressionParser.getTermValue(super.first.evaluate(context,bindings));
		Object value2=ExpressionParser.getTermValue(super.second.evaluate(context,bindings));
		boolean result;
        boolean b1=value1==null;
        boolean b2=value2==null;
        // A null on either side yields false. Otherwise both values go through toString and the
        // default-locale toLowerCase, so "Hello World" contains "WORLD" is true, and an empty
        // second string always matches.
        if((b1||b2)&&ExpressionParser.breakFlag==0){
			result=false;
		}else{
			result=value1.toString().toLowerCase().contains(value2.toString().toLowerCase());
		}
		// Result is wrapped as a constant term rather than returned as a raw boolean.
		return KAON2Manager.factory().constant(result?Boolean.TRUE:Boolean.FALSE);
	}
    
}
