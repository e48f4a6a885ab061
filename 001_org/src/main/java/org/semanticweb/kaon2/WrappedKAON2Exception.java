/*
 * Unchecked wrapper that carries a checked KAON2Exception as its cause, so that it can pass
 * through methods that cannot declare checked exceptions.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.KAON2Exception;

public class WrappedKAON2Exception extends RuntimeException {

	public WrappedKAON2Exception(KAON2Exception e) {
    	super(e);
    }
    
}
