// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.io.Reader;
import java.io.StreamTokenizer;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Term;

/** Reads a ground term in the text form of {@link FunctionalTermImpl#parse}. */
public class GroundTermParser {
	protected final StreamTokenizer tokenizer;
	protected Namespaces namespaces = Namespaces.INSTANCE;

	public GroundTermParser(Reader reader) {
		tokenizer = new StreamTokenizer(reader);
	}

	public void initialize(Object context, Namespaces namespaces, Object options) {
		if (namespaces != null)
			this.namespaces = namespaces;
	}

	public Term parseGroundTerm() throws ParseException {
		try {
			AbstractDescription.nextToken(tokenizer);
			Term term = FunctionalTermImpl.parse(tokenizer, namespaces);
			if (!term.isGround())
				throw new ParseException("Not a ground term: " + term);
			return term;
		} catch (KAON2Exception e) {
			throw new ParseException(e.getMessage());
		}
	}
}
