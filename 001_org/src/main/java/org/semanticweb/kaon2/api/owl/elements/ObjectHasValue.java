// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.owl.elements;

public interface ObjectHasValue extends Description {
}
