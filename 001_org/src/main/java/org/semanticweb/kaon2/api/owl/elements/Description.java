// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.owl.elements;

import org.semanticweb.kaon2.api.*;

public interface Description extends KAON2Object {
	boolean isInNNF();
	Description getNNF();
	Description getComplementNNF();
	Description getSimplified();
}
