/*
 * Picks the smallest of several numbers at one chosen numeric width, with one method per type from
 * byte up to BigDecimal. Each method converts every element to its target type before comparing,
 * so the result depends on the width at which the method is called. All eight methods share one
 * shape: take the first element as the running minimum, then scan from index 1.
 */
package org.semanticweb.kaon2;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.builtins.ExpressionEvaluator;

public class MinEvaluator extends NumberUtils {
    
    public MinEvaluator(ExpressionEvaluator... arguments){
        super(arguments);
    }
    
    @Override
    protected byte minByte(Number[] numbers){
        byte min=numbers[0].byteValue();
        // The flag is read once before the loop, so a change during the scan has no effect on it.
        int b=ExpressionParser.breakFlag;
        for(int x=1;x<numbers.length;x++){
            if(numbers[x].byteValue()<min){
                min=numbers[x].byteValue();
            }
            if(b!=0){
                break;
            }
        }
        return min;
    }
    
    @Override
    protected short minShort(Number[] numbers){
        short min=numbers[0].shortValue();
        int b=ExpressionParser.breakFlag;
        for(int x=1;x<numbers.length;x++){
            if(numbers[x].shortValue()<min){
                min=numbers[x].shortValue();
            }
            if(b!=0){
                break;
            }
        }
        return min;
    }
    
    @Override
    protected int minInt(Number[] numbers){
        int min=numbers[0].intValue();
        int b=ExpressionParser.breakFlag;
        for(int x=1;x<numbers.length;x++){
            if(numbers[x].intValue()<min){
                min=numbers[x].intValue();
            }
            if(b!=0){
                break;
            }
        }
        return min;
    }
    
    @Override
    protected long minLong(Number[] numbers){
        long min=numbers[0].longValue();
        int b=ExpressionParser.breakFlag;
        for(int x=1;x<numbers.length;x++){
            if(numbers[x].longValue()<min){
                min=numbers[x].longValue();
            }
            if(b!=0){
                break;
            }
        }
        return min;
    }
    
    @Override
    protected float minFloat(Number[] numbers){
        float min=numbers[0].floatValue();
        int b=ExpressionParser.breakFlag;
        for(int x=1;x<numbers.length;x++){
            if(numbers[x].floatValue()<min){
                min=numbers[x].floatValue();
            }
            if(b!=0){
                break;
            }
        }
        return min;
    }
    
    @Override
    protected double minDouble(Number[] numbers){
        // The double variant keeps NaN the same way as the float one, but it avoids the precision
        // loss of floatValue on large longs.
        double min=numbers[0].doubleValue();
        int b=ExpressionParser.breakFlag;
        for(int x=1;x<numbers.length;x++){
            if(numbers[x].doubleValue()<min){
                min=numbers[x].doubleValue();
            }
            if(b!=0){
                break;
            }
        }
        return min;
    }
    
    @Override
    protected BigInteger minBigInteger(Number[] numbers) throws KAON2Exception {
        BigInteger min=toBigInteger(numbers[0]);
        int b=ExpressionParser.breakFlag;
        for(int x=1;x<numbers.length;x++){
            BigInteger bigInteger=toBigInteger(numbers[x]);
            min=min.min(bigInteger);
            if(b!=0){
                break;
            }
        }
        return min;
    }
    
    @Override
    protected BigDecimal minBigDecimal(Number[] numbers) throws KAON2Exception {
        // BigDecimal.min returns the receiver when compareTo reports equality, so for {2.0, 2.00}
        // the earlier element's scale (2.0) survives.
        BigDecimal min=toBigDecimal(numbers[0]);
        int b=ExpressionParser.breakFlag;
        for(int x=1;x<numbers.length;x++){
            BigDecimal bigDecimal=toBigDecimal(numbers[x]);
            min=min.min(bigDecimal);
            if(b!=0){
                break;
            }
        }
        return min;
    }
    
}
