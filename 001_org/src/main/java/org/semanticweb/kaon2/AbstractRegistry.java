// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

/** Obfuscator flag read by the fragment's loops; stays 0. */
public class AbstractRegistry {
	public static int cancelled;
}
