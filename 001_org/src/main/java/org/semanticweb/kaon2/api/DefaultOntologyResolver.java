// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

import java.util.*;

public class DefaultOntologyResolver implements OntologyResolver {
	public static OntologyResolver s_defaultResolver = new DefaultOntologyResolver();

	protected final Map<String, String> replacements = new HashMap<>();

	public synchronized void registerReplacement(String ontologyURI, String physicalURI) {
		replacements.put(ontologyURI, physicalURI);
	}

	/** The registered replacement of the URI, else the URI itself. */
	public synchronized String resolveOntologyAccess(String ontologyURI, Map<String, Object> metadata, Map<String, Object> parameters) {
		String physicalURI = replacements.get(ontologyURI);
		return physicalURI != null ? physicalURI : ontologyURI;
	}
}
