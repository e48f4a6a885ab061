// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

/** The options of a session (how equality is handled); the fragment reads none of them. */
public interface EqualityRule {
}
