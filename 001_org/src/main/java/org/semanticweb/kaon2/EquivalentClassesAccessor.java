/*
 * Extracts the descriptions from EquivalentClasses axioms, for an accessor built with a given
 * name.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.owl.axioms.EquivalentClasses;

class EquivalentClassesAccessor extends AxiomAccessor {
    final FileOntology ontology;

    EquivalentClassesAccessor(FileOntology ontology, String name) {
        super(name);
        this.ontology = ontology;
    }

    @Override
    public Object extract(Axiom axiom) {
        // The cast assumes the axiom is EquivalentClasses; any other axiom throws
        // ClassCastException.
        return ((EquivalentClasses) axiom).getDescriptions();
    }
}
