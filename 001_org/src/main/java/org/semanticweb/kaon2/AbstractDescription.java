// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.Description;

/**
 * Base of the fragment's descriptions, with the token helpers of their text form. The text form's
 * keywords are hidden in the fragment, so the parser that picks a description by its keyword can't
 * be written: {@link #parse(StreamTokenizer, Namespaces)} refuses.
 */
public abstract class AbstractDescription extends AbstractTerm implements Description {
	/** Obfuscator flags read by the fragment's loops; they stay 0. */
	public static int flowFlag, guard, mode;

	public static void nextToken(StreamTokenizer tokenizer) throws KAON2Exception {
		try {
			tokenizer.nextToken();
		} catch (IOException e) {
			throw new KAON2Exception(e.getMessage(), e);
		}
	}

	public static void expectToken(StreamTokenizer tokenizer, int type) throws KAON2Exception {
		if (tokenizer.ttype != type)
			throw new KAON2Exception("Unexpected token " + tokenizer + ".");
	}

	public static Description parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		throw new KAON2Exception("The description syntax's keywords are hidden in this fragment.");
	}

	public static Description parseDescription(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		return parse(tokenizer, namespaces);
	}

	public static Description parse(Reader reader, Namespaces namespaces) throws KAON2Exception {
		StreamTokenizer tokenizer = new StreamTokenizer(reader);
		nextToken(tokenizer);
		return parse(tokenizer, namespaces);
	}

	public static Description parse(String text, Namespaces namespaces) throws KAON2Exception {
		return parse(new StringReader(text), namespaces);
	}
}
