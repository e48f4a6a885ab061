// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;

/** The fragment's default negation of a formula; the dual of {@link ClassicalNegationImpl}. */
public class DefaultComplementFactory extends FormulaBase implements DefaultNegation {
	protected static final InternPool<DefaultComplementFactory> pool = new InternPool<DefaultComplementFactory>();

	protected final Formula formula;

	/**
	 * The owner is passed to FormulaBase and also appears in parts(). Negations of the same
	 * formula with different owners are therefore not equal.
	 */
	protected DefaultComplementFactory(Object owner, Formula formula) {
		super(owner);
		this.formula = formula;
	}

	public static DefaultComplementFactory of(Object owner, Formula formula) {
		return pool.intern(new DefaultComplementFactory(owner, formula));
	}

	public static DefaultComplementFactory create(Object owner, Formula formula) {
		return of(owner, formula);
	}

	protected Object[] parts() {
		return new Object[] { owner, formula };
	}

	/**
	 * Free variables, closedness and groundness are all those of the negated formula.
	 */
	public void getFreeVariables(Set<Variable> variables) {
		formula.getFreeVariables(variables);
	}

	public boolean isClosed() {
		return formula.isClosed();
	}

	public boolean isGround() {
		return formula.isGround();
	}

	/**
	 * Applies the substitution inside the formula and wraps the result again with the same owner.
	 */
	public Formula apply(Map<Variable, Term> substitution) {
		return of(owner, formula.apply(substitution));
	}

	/**
	 * In NNF exactly when computing the NNF gives back an equal formula, which equals decides
	 * through parts().
	 */
	public boolean isInNNF() {
		return equals(getNNF());
	}

	/**
	 * The NNF of "not F" is F's own default complement NNF. The next method does the reverse: the
	 * complement of "not F" is F's NNF.
	 */
	public Formula getNNF() {
		return formula.getDefaultComplementNNF();
	}

	public Formula getDefaultComplementNNF() {
		return formula.getNNF();
	}

	public Formula getClassicalComplementNNF() {
		Formula nnf = getNNF();
		// If the NNF is still a DefaultNegation, it is wrapped in ClassicalNegationImpl with a
		// null owner. Otherwise the NNF's own classical complement is used.
		return nnf instanceof DefaultNegation ? ClassicalNegationImpl.of(null, nnf) : nnf.getClassicalComplementNNF();
	}
}
