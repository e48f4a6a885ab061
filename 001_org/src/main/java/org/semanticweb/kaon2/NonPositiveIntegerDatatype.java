/*
 * Accepts integral values of zero or below for one datatype URI. Other number types such as Double
 * or BigDecimal are rejected whatever their value.
 */
package org.semanticweb.kaon2;

import java.math.BigInteger;

class NonPositiveIntegerDatatype extends vm {
    /**
     * This is static, so it is shared by all instances; getDatatypeURI reads it through this.
     */
    private static String datatypeUri="".intern();
    
    /**
     * The constructor is private, so instances can be created only inside this class.
     */
    private NonPositiveIntegerDatatype(){
        super(null);
    }
    
    @Override
    public boolean isDatatypeInstance(Object obj){
        if(obj instanceof Byte){
            return ((Byte)obj).byteValue()<=0;
        }else{
            if(obj instanceof Short){
                return ((Short)obj).shortValue()<=0;
            }else{
                if(obj instanceof Integer){
                    return ((Integer)obj).intValue()<=0;
                }else{
                    if(obj instanceof Long){
                        return ((Long)obj).longValue()<=0;
                    }else{
                        if(obj instanceof BigInteger){
                            BigInteger bigInteger=(BigInteger)obj;
                            // bound is inherited. A BigInteger passes when it is at most bound,
                            // that is, when bound.compareTo(value) is 0 or more.
                            return bound.compareTo(bigInteger)>=0;
                        }else{
                            // Float, Double, BigDecimal, strings and null all fall through to
                            // false.
                            return false;
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getDatatypeURI(){
        return this.datatypeUri;
    }

}
