// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

public class KAON2Manager {
	/** The fragment's factory, shared by all callers. */
	public static KAON2Factory factory() {
		return org.semanticweb.kaon2.KAON2FactoryImpl.instance;
	}

	/** A new connection of the fragment. */
	public static KAON2Connection newConnection() {
		return new org.semanticweb.kaon2.OntologyConnection();
	}
}
