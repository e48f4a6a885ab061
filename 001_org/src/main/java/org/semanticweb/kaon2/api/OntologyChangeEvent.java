// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

import org.semanticweb.kaon2.api.logic.*;
import org.semanticweb.kaon2.api.owl.axioms.*;
import org.semanticweb.kaon2.api.owl.elements.*;
import org.semanticweb.kaon2.api.reasoner.*;
import org.semanticweb.kaon2.api.flogic.*;

public class OntologyChangeEvent {
	public enum ChangeType { ADD, REMOVE }

	protected final Axiom axiom;
	protected final ChangeType changeType;

	public OntologyChangeEvent(Axiom axiom, ChangeType changeType) {
		this.axiom = axiom;
		this.changeType = changeType;
	}

	public Axiom getAxiom() {
		return axiom;
	}

	public ChangeType getChangeType() {
		return changeType;
	}
}
