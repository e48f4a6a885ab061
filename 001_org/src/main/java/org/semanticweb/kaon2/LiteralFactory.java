// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;

/** The fragment's literal: a predicate over terms, positive or negative, with an optional label. */
public class LiteralFactory extends FormulaBase implements Literal {
	/**
	 * Both create methods, and the classical complement, return what this pool's intern gives
	 * back.
	 */
	protected static final InternPool<LiteralFactory> pool = new InternPool<LiteralFactory>();

	/**
	 * When false, the literal is the negation of the predicate over its arguments.
	 */
	protected final boolean positive;
	protected final Predicate predicate;
	protected final Term[] arguments;

	protected LiteralFactory(Term label, boolean positive, Predicate predicate, Term[] arguments) {
		super(label);
		this.positive = positive;
		this.predicate = predicate;
		this.arguments = arguments;
	}

	/**
	 * Clones the varargs array, so the caller cannot change the literal through the array it
	 * passed.
	 */
	public static LiteralFactory create(Term label, boolean positive, Predicate predicate, Term... arguments) {
		return pool.intern(new LiteralFactory(label, positive, predicate, arguments.clone()));
	}

	public static LiteralFactory create(Term label, boolean positive, Predicate predicate, List<? extends Term> arguments) {
		return pool.intern(new LiteralFactory(label, positive, predicate, arguments.toArray(new Term[0])));
	}

	public Predicate getPredicate() {
		return predicate;
	}

	/**
	 * An index outside 0 to arity - 1 throws ArrayIndexOutOfBoundsException.
	 */
	public Term getArgument(int index) {
		return arguments[index];
	}

	public int getArity() {
		return arguments.length;
	}

	/**
	 * The label is a part, so two literals with the same sign, predicate and arguments but
	 * different labels are kept apart.
	 */
	protected Object[] parts() {
		return new Object[] { owner, positive, predicate, arguments };
	}

	/**
	 * Ground only if every argument is ground; a literal with no arguments is ground.
	 */
	public boolean isGround() {
		for (Term argument : arguments)
			if (!argument.isGround())
				return false;
		return true;
	}

	public boolean isClosed() {
		for (Term argument : arguments)
			if (!argument.isClosed())
				return false;
		return true;
	}

	public void getFreeVariables(Set<Variable> variables) {
		for (Term argument : arguments)
			argument.getFreeVariables(variables);
	}

	/**
	 * A literal is already in negation normal form, so getNNF returns it unchanged.
	 */
	public boolean isInNNF() {
		return true;
	}

	public Formula getNNF() {
		return this;
	}

	/**
	 * Flips the sign and keeps the label, predicate and arguments; the arguments array is shared,
	 * not cloned, because it is never written.
	 */
	public Formula getClassicalComplementNNF() {
		return pool.intern(new LiteralFactory((Term) owner, !positive, predicate, arguments));
	}

	/**
	 * The default complement is not a sign flip; it wraps this literal in a default-complement
	 * formula.
	 */
	public Formula getDefaultComplementNNF() {
		return DefaultComplementFactory.of(owner, this);
	}

	/**
	 * Substitutes into each argument and builds the literal through create, which clones the new
	 * array again.
	 */
	public Formula apply(Map<Variable, Term> substitution) {
		Term[] result = new Term[arguments.length];
		for (int i = 0; i < arguments.length; i++)
			result[i] = arguments[i].apply(substitution);
		return create((Term) owner, positive, predicate, result);
	}
}
