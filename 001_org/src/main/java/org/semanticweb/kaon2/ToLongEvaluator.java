/*
 * Converts a number to long using Number.longValue.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;

public class ToLongEvaluator extends NumericFunction {
    
    public ToLongEvaluator(ExpressionEvaluator... arguments) throws KAON2Exception {
        super(arguments);
    }
    
    @Override
    protected Number toLong(Number number){
        return number.longValue();
    }
    
}
