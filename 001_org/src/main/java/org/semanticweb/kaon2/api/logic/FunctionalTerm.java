// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.logic;

public interface FunctionalTerm extends Term {
}
