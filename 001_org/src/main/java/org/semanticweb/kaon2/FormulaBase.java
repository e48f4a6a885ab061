// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Formula;
import org.semanticweb.kaon2.api.logic.Variable;

/**
 * Base of the fragment's formulas; owner is the formula's label. The formula syntax's keywords are
 * hidden in the fragment, so the parser that picks a formula by its keyword refuses.
 */
public abstract class FormulaBase extends AbstractTerm implements Formula {
	/** Obfuscator flag read by the fragment's loops; stays false. */
	public static boolean guard;

	protected final Object owner;

	protected FormulaBase(Object owner) {
		this.owner = owner;
	}

	public Set<Variable> getFreeVariables() {
		Set<Variable> variables = new LinkedHashSet<Variable>();
		getFreeVariables(variables);
		return variables;
	}

	public static Formula parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		throw new KAON2Exception("The formula syntax's keywords are hidden in this fragment.");
	}

	public static Formula parseFormula(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		return parse(tokenizer, namespaces);
	}

	public static Formula parse(Reader reader, Namespaces namespaces) throws KAON2Exception {
		StreamTokenizer tokenizer = new StreamTokenizer(reader);
		AbstractDescription.nextToken(tokenizer);
		return parse(tokenizer, namespaces);
	}

	public static Formula parse(String text, Namespaces namespaces) throws KAON2Exception {
		return parse(new StringReader(text), namespaces);
	}
}
