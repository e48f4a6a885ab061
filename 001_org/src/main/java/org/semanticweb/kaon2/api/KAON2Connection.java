// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

import java.util.*;

public interface KAON2Connection {
	Ontology createOntology(String ontologyURI, Map<String, Object> parameters) throws KAON2Exception;
	Ontology openOntology(String ontologyURI, Map<String, Object> parameters) throws KAON2Exception, InterruptedException;
	OntologyResolver getOntologyResolver();
	void setOntologyResolver(OntologyResolver resolver);
	void close();
}
