// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.reasoner.*;

public interface Ontology {
	/**
	 * In ReasonerConfig this flag makes addAxioms throw on an axiom the session already holds
	 * instead of skipping it.
	 */
	void setDuplicateAxiomsThrowException(boolean value);
	void addAxioms(Collection<? extends Axiom> axioms) throws KAON2Exception;
	Reasoner createReasoner() throws KAON2Exception;
	<T extends Entity> Request<T> createEntityRequest(Class<T> entityType) throws KAON2Exception;
	<A extends Axiom> Request<A> createAxiomRequest(Class<A> axiomType) throws KAON2Exception;
	/**
	 * Unlike getModule, this declares no exception; ReasonerConfig answers null when its
	 * connection maps no URI to it.
	 */
	String getOntologyURI();
	Term getModule() throws KAON2Exception;
}
