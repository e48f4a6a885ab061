/*
 * Pulls the data property out of a DataPropertyAttribute axiom, passing the URI to the
 * AxiomAccessor base.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyAttribute;

/**
 * Retrieves the data property from a DataPropertyAttribute axiom.
 */
class DataPropertyExtractor extends AxiomAccessor {
	final FileOntology ontology;

	DataPropertyExtractor(FileOntology ontology, String uri) {
		super(uri);
		this.ontology = ontology;
	}

	@Override
	public Object extract(Axiom axiom) {
		// The cast throws ClassCastException for any other axiom type.
		return (((DataPropertyAttribute) axiom).getDataProperty());
	}
}
