// KAON2 API type missing from the fragment, written from its callers (issue 17).
package org.semanticweb.kaon2.api;

public class KAON2Exception extends Exception {
	/** Obfuscator flags read by the fragment's loops; they stay 0. */
	public static int breakCount, breakFlag, controlFlag, count, counter, flag, flagCounter, flowFlag, guard, mode;

	public KAON2Exception(String message) {
		super(message);
	}

	public KAON2Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
