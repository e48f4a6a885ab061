// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

public class OntologyChangeEvent {
	public enum ChangeType { ADD, REMOVE }

	protected final Axiom axiom;
	protected final ChangeType changeType;

	public OntologyChangeEvent(Axiom axiom, ChangeType changeType) {
		this.axiom = axiom;
		this.changeType = changeType;
	}
}
