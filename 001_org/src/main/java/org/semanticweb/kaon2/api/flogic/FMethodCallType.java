// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.flogic;

public enum FMethodCallType {
	NONINHERITABLE_SCALAR, NONINHERITABLE_SET_VALUED, INHERITABLE_SCALAR, INHERITABLE_SET_VALUED, SIGNATURE_SCALAR, SIGNATURE_SET_VALUED
}
