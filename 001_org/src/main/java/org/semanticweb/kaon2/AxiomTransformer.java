/*
 * Declares a single operation that maps an axiom to a resulting axiom.
 */
package org.semanticweb.kaon2;

import org.semanticweb.kaon2.api.Axiom;

public interface AxiomTransformer {

    public Axiom transform(Axiom axiom);
    
}
