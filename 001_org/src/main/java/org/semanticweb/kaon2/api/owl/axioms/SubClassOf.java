// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.owl.axioms;

import org.semanticweb.kaon2.api.*;
import org.semanticweb.kaon2.api.owl.elements.*;

public interface SubClassOf extends Axiom {
	Description getSubDescription();
	Description getSuperDescription();
}
