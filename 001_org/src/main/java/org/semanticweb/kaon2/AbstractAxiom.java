// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;

import org.semanticweb.kaon2.api.Axiom;
import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.KAON2Factory;
import org.semanticweb.kaon2.api.Namespaces;

/**
 * Base of the fragment's axioms. The axiom syntax's keywords are hidden in the fragment, so the
 * parser that picks an axiom by its keyword refuses.
 */
public abstract class AbstractAxiom extends AbstractTerm implements Axiom {
	public static Axiom parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		throw new KAON2Exception("The axiom syntax's keywords are hidden in this fragment.");
	}

	public static Axiom parse(Reader reader, Namespaces namespaces) throws KAON2Exception {
		StreamTokenizer tokenizer = new StreamTokenizer(reader);
		AbstractDescription.nextToken(tokenizer);
		return parse(tokenizer, namespaces);
	}

	public static Axiom parse(String text, Namespaces namespaces) throws KAON2Exception {
		return parse(new StringReader(text), namespaces);
	}

	/** Reads one axiom after the other until the text ends. */
	public static KAON2Factory.AxiomIterator parseIterator(Reader reader, final Namespaces namespaces) throws KAON2Exception {
		final StreamTokenizer tokenizer = new StreamTokenizer(reader);
		AbstractDescription.nextToken(tokenizer);
		return new KAON2Factory.AxiomIterator() {
			public boolean hasNext() {
				return tokenizer.ttype != StreamTokenizer.TT_EOF;
			}

			public Axiom next() throws KAON2Exception {
				return parse(tokenizer, namespaces);
			}
		};
	}
}
