/*
 * Individual handler that does not keep a parsed individual itself but appends it to the
 * individuals list of the IndividualListHandler that created it.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.owl.elements.Individual;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Adds each parsed individual to the collection of the enclosing handler.
 */
class IndividualCollector extends IndividualHandler {
    
	final IndividualListHandler outer;
    
    IndividualCollector(IndividualListHandler outer,Attributes attrs) throws SAXException {
        // The superclass receives the list handler's this$0 reference; outer is kept so that
        // collect can reach the list.
        super(outer.this$0,attrs);
        this.outer=outer;
    }

    @Override
    protected void collect(Individual individual) throws SAXException {
        outer.individuals.add(individual);
    }
}
