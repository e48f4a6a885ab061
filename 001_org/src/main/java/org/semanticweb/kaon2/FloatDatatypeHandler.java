/*
 * Handles Float values as a datatype. It recognizes Float instances, prints them with
 * Float.toString and parses strings with Float.valueOf. A malformed string becomes a
 * KAON2Exception whose message is datatypeStrings[1] and whose cause is the original exception.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.extensionapi.datatype.DatatypeHandler;

class FloatDatatypeHandler implements DatatypeHandler {
    
    public boolean isDatatypeInstance(Object value) {
        return value instanceof Float;
    }
    
    public String getDatatypeURI() {
        return datatypeStrings[0];
    }
    
    public String toString(Object value) {
        return value.toString();
    }
    
    /**
     * Float.valueOf trims surrounding whitespace and accepts forms such as "NaN", "Infinity" and
     * "1.5f". A null string throws a NullPointerException, which is not caught here.
     */
    public Object parseObject(String string) throws KAON2Exception {
        try {
            return Float.valueOf(string);
        } catch (NumberFormatException e) {
            throw new KAON2Exception(datatypeStrings[1],e);
        }
    }
    
    /**
     * Index 0 holds the datatype URI and index 1 holds the parse error message.
     */
    private static final String[] datatypeStrings;
    static {
        // XOR-decodes the stored strings
        String[] encoded=new String[] { "","" };
        datatypeStrings=new String[2];
        for (int index=0;index<encoded.length;index++) {
            char[] chars=encoded[index].toCharArray();
            for (int i=0;i<chars.length;i++) {
                int key;
                switch (i%5) {
                case 0: key=22; break;
                case 1: key=68; break;
                case 2: key=36; break;
                case 3: key=122; break;
                default: key=89; break;
                }
                chars[i]=(char)(chars[i]^key);
            }
            datatypeStrings[index]=new String(chars).intern();
        }
    }
}
