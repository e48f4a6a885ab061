/*
 * Pulls the super description out of a SubClassOf axiom, passing the URI to the AxiomAccessor
 * base.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.owl.axioms.SubClassOf;

/**
 * Retrieves the super description from a SubClassOf axiom.
 */
class SuperDescriptionExtractor extends AxiomAccessor {

	final FileOntology ontology;

	SuperDescriptionExtractor(FileOntology ontology, String uri) {
		super(uri);
		this.ontology = ontology;
	}

	@Override
	public Object extract(Axiom axiom) {
		// The cast throws ClassCastException for any other axiom type.
		return (((SubClassOf) axiom).getSuperDescription());
	}
}
