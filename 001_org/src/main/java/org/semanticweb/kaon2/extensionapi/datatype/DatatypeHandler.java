// KAON2 API type missing from the fragment, written from its implementations (issue 17).
package org.semanticweb.kaon2.extensionapi.datatype;

import org.semanticweb.kaon2.api.KAON2Exception;

/** Reads and writes the values of one datatype. */
public interface DatatypeHandler {
	String getDatatypeURI();

	boolean isDatatypeInstance(Object value);

	String toString(Object value);

	Object parseObject(String value) throws KAON2Exception;
}
