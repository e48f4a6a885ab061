// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

/** Obfuscator flags read by the fragment's loops; they stay 0. */
public class AbstractVisitor {
	public static int mode, flowMode;
}
