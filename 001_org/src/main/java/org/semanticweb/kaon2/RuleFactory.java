// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;

/** The fragment's rule: head formulas and body formulas (literals), a flag and an optional label. */
public class RuleFactory extends AbstractAxiom implements Rule {
	protected final Object label;
	/**
	 * Head and body are stored as Formula arrays, but every accessor below casts their elements to
	 * Literal. Every element must therefore be a Literal, or getHeadLiteral throws
	 * ClassCastException and getHeadLiterals throws ArrayStoreException.
	 */
	protected final Formula[] head;
	protected final boolean flag;
	protected final Formula[] body;

	protected RuleFactory(Object label, Formula[] head, boolean flag, Formula[] body) {
		this.label = label;
		this.head = head;
		this.flag = flag;
		this.body = body;
	}

	/**
	 * Clones both arrays so that later writes to the caller's arrays can't change the rule; the
	 * formulas themselves are shared.
	 */
	public static RuleFactory create(Object label, Formula[] head, boolean flag, Formula[] body) {
		return new RuleFactory(label, head.clone(), flag, body.clone());
	}

	/**
	 * toArray already returns new arrays, so this form needs no clone.
	 */
	public static RuleFactory create(Object label, List<? extends Formula> head, boolean flag, List<? extends Formula> body) {
		return new RuleFactory(label, head.toArray(new Formula[0]), flag, body.toArray(new Formula[0]));
	}

	/**
	 * The single-head forms wrap the head in a one-element array and always set the flag to false.
	 */
	public static RuleFactory create(Object label, Formula head, List<? extends Formula> body) {
		return new RuleFactory(label, new Formula[] { head }, false, body.toArray(new Formula[0]));
	}

	public static RuleFactory create(Object label, Formula head, Formula[] body) {
		return new RuleFactory(label, new Formula[] { head }, false, body.clone());
	}

	protected Object[] parts() {
		return new Object[] { label, head, flag, body };
	}

	public int getHeadLength() {
		return head.length;
	}

	public Literal getHeadLiteral(int index) {
		return (Literal) head[index];
	}

	/**
	 * Returns a copy typed as Literal[] on each call, so callers may change it without touching
	 * the rule.
	 */
	public Literal[] getHeadLiterals() {
		return Arrays.copyOf(head, head.length, Literal[].class);
	}

	public int getBodyLength() {
		return body.length;
	}

	public Literal getBodyLiteral(int index) {
		return (Literal) body[index];
	}

	public Literal[] getBodyLiterals() {
		return Arrays.copyOf(body, body.length, Literal[].class);
	}
}
