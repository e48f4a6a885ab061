// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

import java.util.*;

public interface OntologyResolver {
	String resolveOntologyAccess(String ontologyURI, Map<String, Object> metadata, Map<String, Object> parameters) throws KAON2Exception;
}
