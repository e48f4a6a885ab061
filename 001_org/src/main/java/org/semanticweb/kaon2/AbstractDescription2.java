// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.Namespaces;

/** Base of the fragment's named entities: an interned object named by its URI. */
public abstract class AbstractDescription2 extends AbstractTerm {
	protected final String uri;

	protected AbstractDescription2(String uri) {
		this.uri = uri;
	}

	public String getURI() {
		return uri;
	}

	@Override
	protected int computeHash() {
		return uri.hashCode();
	}

	@Override
	protected boolean isEqualTo(AbstractTerm other) {
		return uri.equals(((AbstractDescription2) other).uri);
	}

	public void toString(StringBuffer buffer, Namespaces namespaces) {
		buffer.append(uri);
	}
}
