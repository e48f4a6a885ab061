// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

/** A tuple of values read by position. */
public interface IndexedAccess {
	int size();

	Object get(int index);
}
