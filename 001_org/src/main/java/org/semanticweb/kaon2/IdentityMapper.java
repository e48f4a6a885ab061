/*
 * String mapper that returns its input unchanged, shared through INSTANCE; the protected
 * constructor lets subclasses override identity, which may throw SAXException.
 */
package org.semanticweb.kaon2;

import org.xml.sax.SAXException;

public class IdentityMapper {
    
    public static IdentityMapper INSTANCE=new IdentityMapper();
    
    protected IdentityMapper() {
    }
    
    public String identity(String input) throws SAXException {
        return input;
    }
}
