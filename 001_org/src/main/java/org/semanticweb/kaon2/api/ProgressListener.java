// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

public interface ProgressListener {
	void operationStarted();
	void operationCompleted();
	void operationAborted();
	void ontologyProcessingStarted(String ontologyURI);
	void ontologyProcessingCompleted(String ontologyURI);
}
