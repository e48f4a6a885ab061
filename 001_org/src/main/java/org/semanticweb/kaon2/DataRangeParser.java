// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.owl.elements.DataRange;

/**
 * Reads a data range: a datatype is its URI; the keywords of the other data ranges are hidden in
 * the fragment, so those refuse.
 */
public class DataRangeParser {
	public static DataRange parse(StreamTokenizer tokenizer, int arity, Namespaces namespaces) throws KAON2Exception {
		if (tokenizer.ttype == StreamTokenizer.TT_WORD)
			return ArityDatatype.parse(tokenizer, arity, namespaces);
		throw new KAON2Exception("The data range syntax's keywords are hidden in this fragment.");
	}

	public static DataRange parse(Reader reader, int arity, Namespaces namespaces) throws KAON2Exception {
		StreamTokenizer tokenizer = new StreamTokenizer(reader);
		AbstractDescription.nextToken(tokenizer);
		return parse(tokenizer, arity, namespaces);
	}

	public static DataRange parse(String text, int arity, Namespaces namespaces) throws KAON2Exception {
		return parse(new StringReader(text), arity, namespaces);
	}
}
