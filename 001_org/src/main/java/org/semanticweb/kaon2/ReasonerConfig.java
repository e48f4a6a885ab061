// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.Entity;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Ontology;
import org.semanticweb.kaon2.api.OntologyChangeEvent;
import org.semanticweb.kaon2.api.Request;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.reasoner.Reasoner;

/**
 * An ontology open on a connection: the API face of its session (the store that a loader opens or
 * creates; no loader is in the fragment, see {@link OntologyLoader}). Changes, the reasoner and the
 * module go to the session. Entity and axiom requests are answered by the ontology's evaluator, which
 * the fragment lacks, so they refuse.
 */
public class ReasonerConfig implements Ontology {
	protected final OntologyConnection connection;
	protected final ReasonerSession session;
	protected final Map<String, Object> parameters;
	protected boolean duplicateAxiomsThrowException = true;
	/** The ontologies this one imports. */
	public ReasonerConfig[] dependencies;
	/** The ontologies closed together with this one. */
	public Set<ReasonerConfig> linkedOntologies = Collections.emptySet();

	public ReasonerConfig(OntologyConnection connection, ReasonerSession session, Map<String, Object> parameters) {
		this.connection = connection;
		this.session = session;
		this.parameters = parameters;
	}

	public ReasonerSession getSession() {
		return session;
	}

	public Term getModule() throws KAON2Exception {
		return session.getTerm();
	}

	public String getOntologyURI() {
		synchronized (connection) {
			for (Map.Entry<String, ReasonerConfig> entry : connection.ontologies.entrySet())
				if (entry.getValue() == this)
					return entry.getKey();
		}
		return null;
	}

	public void setDuplicateAxiomsThrowException(boolean value) {
		duplicateAxiomsThrowException = value;
	}

	/** Adds the axioms the session doesn't hold; one it holds is refused unless duplicates are tolerated. */
	public void addAxioms(Collection<? extends Axiom> axioms) throws KAON2Exception {
		List<OntologyChangeEvent> changes = new ArrayList<OntologyChangeEvent>();
		for (Axiom axiom : axioms)
			if (!session.containsAxiom(axiom))
				changes.add(new OntologyChangeEvent(axiom, OntologyChangeEvent.ChangeType.ADD));
			else if (duplicateAxiomsThrowException)
				throw new KAON2Exception("The ontology already holds " + axiom + ".");
		session.applyChanges(changes);
	}

	public Reasoner createReasoner() throws KAON2Exception {
		return session.createReasoner(this);
	}

	public <T extends Entity> Request<T> createEntityRequest(Class<T> entityType) throws KAON2Exception {
		throw new KAON2Exception("No request evaluator in this fragment.");
	}

	public <A extends Axiom> Request<A> createAxiomRequest(Class<A> axiomType) throws KAON2Exception {
		throw new KAON2Exception("No request evaluator in this fragment.");
	}

	/** The imports were set anew; nothing is cached from them here. */
	public void refresh() {
	}

	/** Lets go of the ontologies linked to this one. */
	public void dispose() {
		dependencies = null;
		linkedOntologies = Collections.emptySet();
	}
}
