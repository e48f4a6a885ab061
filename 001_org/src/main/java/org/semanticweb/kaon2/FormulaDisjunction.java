// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;

/** The fragment's logic disjunction of formulas, with an optional label; the dual of {@link ConjunctionImpl}. */
public class FormulaDisjunction extends FormulaBase implements Disjunction {
	/**
	 * Every of and create call returns what this pool's intern gives back for the new disjunction.
	 */
	protected static final InternPool<FormulaDisjunction> pool = new InternPool<FormulaDisjunction>();

	protected final Set<Formula> disjuncts;

	protected FormulaDisjunction(Object owner, Set<Formula> disjuncts) {
		super(owner);
		this.disjuncts = disjuncts;
	}

	/**
	 * The disjuncts become a set, so repeated formulas collapse; owner is kept as the label.
	 */
	public static FormulaDisjunction of(Object owner, Collection<? extends Formula> disjuncts) {
		return pool.intern(new FormulaDisjunction(owner, SetUtil.of(disjuncts)));
	}

	public static FormulaDisjunction of(Object owner, Formula... disjuncts) {
		return pool.intern(new FormulaDisjunction(owner, SetUtil.of(disjuncts)));
	}

	/**
	 * The create forms only forward to of, so both names lead to the same pool.
	 */
	public static FormulaDisjunction create(Object owner, Collection<? extends Formula> disjuncts) {
		return of(owner, disjuncts);
	}

	public static FormulaDisjunction create(Object owner, Formula... disjuncts) {
		return of(owner, disjuncts);
	}

	protected Object[] parts() {
		return new Object[] { owner, disjuncts };
	}

	/**
	 * Adds each disjunct's free variables into the caller's set, so the result is their union.
	 */
	public void getFreeVariables(Set<Variable> variables) {
		for (Formula disjunct : disjuncts)
			disjunct.getFreeVariables(variables);
	}

	/**
	 * Closed only if every disjunct is closed; a disjunction with no disjuncts gives true.
	 */
	public boolean isClosed() {
		for (Formula disjunct : disjuncts)
			if (!disjunct.isClosed())
				return false;
		return true;
	}

	public boolean isGround() {
		for (Formula disjunct : disjuncts)
			if (!disjunct.isGround())
				return false;
		return true;
	}

	public boolean isInNNF() {
		for (Formula disjunct : disjuncts)
			if (!disjunct.isInNNF())
				return false;
		return true;
	}

	/**
	 * Rebuilds the disjunction from each disjunct's NNF and keeps the same owner.
	 */
	public Formula getNNF() {
		List<Formula> result = new ArrayList<Formula>();
		for (Formula disjunct : disjuncts)
			result.add(disjunct.getNNF());
		return of(owner, result);
	}

	/**
	 * By De Morgan, not (A or B) is (not A) and (not B), so the complemented disjuncts become a
	 * conjunction with the same owner.
	 */
	public Formula getClassicalComplementNNF() {
		List<Formula> result = new ArrayList<Formula>();
		for (Formula disjunct : disjuncts)
			result.add(disjunct.getClassicalComplementNNF());
		return ConjunctionImpl.of(owner, result);
	}

	/**
	 * Same De Morgan step as the classical complement, but each disjunct gives its default
	 * complement.
	 */
	public Formula getDefaultComplementNNF() {
		List<Formula> result = new ArrayList<Formula>();
		for (Formula disjunct : disjuncts)
			result.add(disjunct.getDefaultComplementNNF());
		return ConjunctionImpl.of(owner, result);
	}

	/**
	 * Substitutes into each disjunct and builds a new disjunction; two disjuncts that become equal
	 * after substitution merge in the new set.
	 */
	public Formula apply(Map<Variable, Term> substitution) {
		List<Formula> result = new ArrayList<Formula>();
		for (Formula disjunct : disjuncts)
			result.add(disjunct.apply(substitution));
		return of(owner, result);
	}
}
