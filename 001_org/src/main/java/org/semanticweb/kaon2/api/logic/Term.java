// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api.logic;

import java.util.*;

import org.semanticweb.kaon2.api.*;

public interface Term extends KAON2Object {
	boolean isGround();
	boolean isClosed();
	void getFreeVariables(Set<Variable> variables);
	Set<Variable> getFreeVariables();
	boolean containsVariable(Variable variable);
	Term apply(Map<Variable, Term> substitution);
}
