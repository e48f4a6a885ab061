// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

/** A text that the fragment's parsers can't read. */
public class ParseException extends Exception {
	public ParseException(String message) {
		super(message);
	}
}
