// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

/** Cancels a pending operation: cancel() asks it to stop, reset() clears the request. */
public class Controller {
	protected volatile boolean cancelled;

	public void cancel() {
		cancelled = true;
	}

	public void reset() {
		cancelled = false;
	}
}
