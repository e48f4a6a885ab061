// Stand-in for the Rapid query rewriter (not in this repository, served by no registry): an ontology loaded for the engine; entities are named by their IRI fragments.
package edu.raltarix.ivml.common.dl;

import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyManager;

public class LoadedOntology {

	private final OWLOntologyManager manager;
	private final OWLOntology ontology;

	public LoadedOntology(OWLOntologyManager manager, OWLOntology ontology, boolean classify) {
		this.manager = manager;
		this.ontology = ontology;
	}

	public OWLOntologyManager getManager() {
		return manager;
	}

	public OWLOntology getOntology() {
		return ontology;
	}

	/** The predicate name of an entity: its IRI fragment, or the whole IRI when there is none. */
	public String handleIRI(OWLEntity entity) {
		String fragment = entity.getIRI().getFragment();
		return fragment != null ? fragment : entity.getIRI().toString();
	}
}
