/*
 * Numeric function that converts its value to an Integer.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;

/**
 * A class that represents an integer cast 
 */
public class IntCastEvaluator extends NumericFunction {
    
    public IntCastEvaluator(ExpressionEvaluator... arguments) throws KAON2Exception {
	    super(arguments);
    }
    
    /**
     * Uses Java narrowing: 3.9 gives 3, -3.9 gives -3.
     */
    protected Number toInt(Number n) {
    	return (Integer)n.intValue();
    }
}
