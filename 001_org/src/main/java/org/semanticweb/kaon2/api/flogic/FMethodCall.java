// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.flogic;

import java.util.*;

import org.semanticweb.kaon2.api.*;
import org.semanticweb.kaon2.api.logic.*;

public interface FMethodCall extends KAON2Object {
	boolean isGround();
	boolean isClosed();
	void getFreeVariables(Set<Variable> variables);
	FMethodCall apply(Map<Variable, Term> substitution);
}
