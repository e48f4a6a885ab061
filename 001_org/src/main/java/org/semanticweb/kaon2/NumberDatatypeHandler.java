/*
 * Datatype handler for numbers that accepts any of the eight boxed or big Java number types as
 * instances, renders values with toString and parses text first as a double, falling back to
 * BigDecimal. Its URI and its parse-failure text come from the static messages array. Instances
 * are created only inside the package, through the constructor that takes a ConstructorAccessTag.
 */
package org.semanticweb.kaon2;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.datatype.DatatypeHandler;

class NumberDatatypeHandler implements DatatypeHandler {

	@Override
	public boolean isDatatypeInstance(Object o) {
		return o instanceof Byte || o instanceof Short ||
				o instanceof Integer || o instanceof Long ||
				o instanceof Float || o instanceof Double ||
				o instanceof BigInteger || o instanceof BigDecimal;
	}

	@Override
	public String getDatatypeURI() {
		return messages[0];
	}

	@Override
	public String toString(Object version) {
		// The parameter is the value to render, and its own toString gives the lexical form.
		return version.toString();
	}

	@Override
	public Object parseObject(String value) throws KAON2Exception {
		try {
			// A successful double parse wins, so text such as "0.1" comes back as a Double rather
			// than an exact BigDecimal.
			return Double.parseDouble(value);
		} catch (NumberFormatException e1) {
		}
		// Tried only when parseDouble throws; if BigDecimal also rejects the text, the cause is
		// wrapped in a KAON2Exception.
		try {
			return new BigDecimal(value);
		} catch (NumberFormatException e1) {
			throw new KAON2Exception(messages[1], e1);
		}
	}

	private NumberDatatypeHandler() {
		super();
	}

	/**
	 * The tag argument serves only to select this constructor.
	 */
	NumberDatatypeHandler(ConstructorAccessTag nil) {
		this();
	}

    /**
     * Index 0 is the datatype URI returned by getDatatypeURI, and index 1 is the parse-failure
     * message.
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
	   	    		case 0: c^=116; break;
	   	    		case 1: c^=69; break;
	   	    		case 2: c^=110; break;
	   	    		case 3: c^=54; break;
    		default: c^=94; break;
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
	   	    		case 0: c^=116; break;
	   	    		case 1: c^=69; break;
	   	    		case 2: c^=110; break;
	   	    		case 3: c^=54; break;
    		default: c^=94; break;
    		}
    		chars[i]=c;
    		i++;
    	}
    	while (i<chars.length);
    	s[1]=new String(chars).intern();
    	messages=s;

    }
}
