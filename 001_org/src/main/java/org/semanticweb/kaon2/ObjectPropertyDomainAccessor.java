/*
 * AxiomAccessor that reads the domain Description of an ObjectPropertyDomain axiom; the field name
 * is passed to the base class.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.owl.axioms.ObjectPropertyDomain;
import org.semanticweb.kaon2.api.owl.elements.Description;

class ObjectPropertyDomainAccessor extends AxiomAccessor {
	@Override
	public Object getValue(final Axiom axiom) {
        // The cast throws ClassCastException for any axiom that is not an ObjectPropertyDomain.
        final ObjectPropertyDomain nns=(ObjectPropertyDomain)axiom;
        final Description temp=nns.getDomain();
        return temp;
	}
	
	ObjectPropertyDomainAccessor(final FileOntology ontology, final String field) {
		super(field);
		this.ontology = ontology;
	}

	@SuppressWarnings("unused")
	final FileOntology ontology;

}
