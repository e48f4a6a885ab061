/*
 * Extracts the data property from DataPropertyDomain axioms, for an accessor built with a given
 * name.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.owl.axioms.DataPropertyDomain;

class DataPropertyDomainAccessor extends AxiomAccessor {
    final FileOntology ontology;

    DataPropertyDomainAccessor(FileOntology ontology, String name) {
        super(name);
        this.ontology = ontology;
    }

    @Override
    public Object extract(Axiom axiom) {
        // The cast assumes the axiom is a DataPropertyDomain; anything else throws
        // ClassCastException.
        return ((DataPropertyDomain) axiom).getDataProperty();
    }
}
