// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

public interface KAON2Object {
	void toString(StringBuffer buffer, Namespaces namespaces);
}
