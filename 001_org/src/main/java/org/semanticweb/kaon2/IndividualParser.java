// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.io.StreamTokenizer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.semanticweb.kaon2.api.KAON2Exception;
import org.semanticweb.kaon2.api.Namespaces;
import org.semanticweb.kaon2.api.logic.Term;
import org.semanticweb.kaon2.api.logic.Variable;
import org.semanticweb.kaon2.api.owl.elements.Individual;

/** The fragment's individual: a named ground term, interned, read from its URI. */
public class IndividualParser extends AbstractDescription2 implements Individual {
	/**
	 * create returns what this pool's intern gives back for each URI.
	 */
	protected static final InternPool<IndividualParser> pool = new InternPool<IndividualParser>();

	protected IndividualParser(String uri) {
		super(uri);
	}

	public static IndividualParser create(String uri) {
		return pool.intern(new IndividualParser(uri));
	}

	/**
	 * Needs a word token, expands it with the namespaces and then reads the next token, so the
	 * caller finds the tokenizer on the token after the individual.
	 */
	public static IndividualParser parse(StreamTokenizer tokenizer, Namespaces namespaces) throws KAON2Exception {
		AbstractDescription.expectToken(tokenizer, StreamTokenizer.TT_WORD);
		IndividualParser result = create(namespaces.expandString(tokenizer.sval));
		AbstractDescription.nextToken(tokenizer);
		return result;
	}

	/**
	 * An individual has no variables, so it is always ground and closed.
	 */
	public boolean isGround() {
		return true;
	}

	public boolean isClosed() {
		return true;
	}

	public void getFreeVariables(Set<Variable> variables) {
	}

	/**
	 * Returns a new empty set on each call.
	 */
	public Set<Variable> getFreeVariables() {
		return new HashSet<Variable>();
	}

	public boolean containsVariable(Variable variable) {
		return false;
	}

	/**
	 * No variables can occur, so every substitution leaves the individual as it is.
	 */
	public Term apply(Map<Variable, Term> substitution) {
		return this;
	}
}
