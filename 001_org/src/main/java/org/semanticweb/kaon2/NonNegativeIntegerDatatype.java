/*
 * Datatype whose instances are boxed integral numbers that are not negative: Byte, Short, Integer,
 * Long and BigInteger. Any other type, including Float and Double, is rejected. The constructor is
 * private, so instances are created only inside this class.
 */
package org.semanticweb.kaon2;

import java.math.BigInteger;

@SuppressWarnings("serial")
class NonNegativeIntegerDatatype extends AbstractDatatype {
	private static final String datatypeURI = DECODE_ME_CHEAPLY("");
	private NonNegativeIntegerDatatype() {
		super(null);
	}
    
    public boolean isDatatypeInstance(Object o) {
    	// Example: Byte -1 is rejected and Byte 0 is accepted.
    	if (o instanceof Byte) return ((Byte)o).byteValue() >= (byte)0;
    	if (o instanceof Short) return ((Short)o).shortValue() >= (short)0;
    	if (o instanceof Integer) return ((Integer)o).intValue() >= 0;
    	if (o instanceof Long) return ((Long)o).longValue() >= (long)0;
    	// Accepted when zero is not greater than the value.
    	if (o instanceof BigInteger) return zero.compareTo((BigInteger)o)<=0;
    	return false;
    }

    public String getDatatypeURI() {
    	return datatypeURI;
    }

	private static String DECODE_ME_CHEAPLY (String s) {
		char[] chars = s.toCharArray();
		char c = 0;
		int i = 0;
		do {
			switch(i%5) {
				case 0:
					c = 0x3b;
					break;
				case 1:
					c = 0x1b;
					break;
				case 2:
					c = 0x6f;
					break;
				case 3:
					c = 0x38;
					break;
				case 4:
					c = 0x46;
					break;
			}
			chars[i]=(char)(chars[i]^c);
			i++;
		} while (i < chars.length);
		return new String (chars).intern();
	}

}
