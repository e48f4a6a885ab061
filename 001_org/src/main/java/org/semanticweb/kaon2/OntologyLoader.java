// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.net.Proxy;
import java.net.URI;
import java.util.Map;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.OntologyResolver;
import org.semanticweb.kaon2.api.ProgressListener;
import org.semanticweb.kaon2.api.logic.Term;

/**
 * Opens and creates the session of an ontology at an access URI. The connection's two loaders are
 * loaded by class names that the fragment hides; no loader is in the fragment.
 */
public abstract class OntologyLoader {
	public abstract boolean canOpen(URI accessURI, Map<String, Object> parameters) throws KAON2Exception;

	public abstract boolean canCreate(String ontologyURI, URI accessURI, Map<String, Object> parameters) throws KAON2Exception;

	public abstract ReasonerSession open(Controller controller, URI accessURI, Map<String, Object> parameters, OntologyResolver resolver, ProgressListener progressListener) throws KAON2Exception, InterruptedException;

	public abstract ReasonerSession create(String ontologyURI, URI accessURI, Map<String, Object> parameters) throws KAON2Exception;

	public abstract String getAccessUri(URI ontologyURI, Proxy proxy) throws KAON2Exception;

	public abstract Term getModuleTerm(URI ontologyURI, Proxy proxy) throws KAON2Exception;
}
