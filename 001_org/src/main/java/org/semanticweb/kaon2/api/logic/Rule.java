// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.logic;

import org.semanticweb.kaon2.api.*;

public interface Rule extends Axiom {
	Literal[] getBodyLiterals();
	Literal[] getHeadLiterals();
	int getHeadLength();
	Literal getHeadLiteral(int index);
	int getBodyLength();
	Literal getBodyLiteral(int index);
}
