package org.semanticweb.kaon2;

/**
 * Internal error type without a public constructor.
 */
final class ReasoningError extends Error {

	/**
	 * Prevents direct instantiation.
	 */
	private ReasoningError() {
		super();
	}

}
