/*
 * Extracts an object-property-member axiom's target individual; the constructor passes only the
 * namespace on, ignoring the ontology.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyMember;

class TargetExtractor extends AxiomAccessor {

    TargetExtractor(FileOntology onto,String ns) {
        super(ns);
    }

    @Override
    public Object extractTarget(Axiom axiom) {
        return ((ObjectPropertyMember) axiom).getTargetIndividual();
    }

}
