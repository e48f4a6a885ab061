// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.owl.elements;

import org.semanticweb.kaon2.api.*;

public interface DataRange extends KAON2Object {
	boolean isInNNF();
	DataRange getNNF();
	DataRange getComplementNNF();
	DataRange getSimplified();
}
