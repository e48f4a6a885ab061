// Internal of the KAON2 fragment, missing from it; written from its callers (issue 17).
package org.semanticweb.kaon2;

import java.util.*;

import org.semanticweb.kaon2.api.logic.*;

/** The fragment's existential quantification of a formula; the dual of {@link UniversalFormula}. */
public class ExistsFactory extends FormulaBase implements Exists {
	/**
	 * Both create methods pass each new instance through this pool's intern and return what it
	 * gives back, not the instance they built.
	 */
	protected static final InternPool<ExistsFactory> pool = new InternPool<ExistsFactory>();

	protected final Set<Variable> boundVariables;
	protected final Formula formula;

	protected ExistsFactory(Object owner, Set<Variable> boundVariables, Formula formula) {
		super(owner);
		this.boundVariables = boundVariables;
		this.formula = formula;
	}

	public static ExistsFactory create(Object owner, Collection<Variable> boundVariables, Formula formula) {
		return pool.intern(new ExistsFactory(owner, SetUtil.toSet(boundVariables), formula));
	}

	public static ExistsFactory create(Object owner, Variable[] boundVariables, Formula formula) {
		return pool.intern(new ExistsFactory(owner, SetUtil.toSet(boundVariables), formula));
	}

	protected Object[] parts() {
		return new Object[] { owner, boundVariables, formula };
	}

	/**
	 * Takes the body's free variables and removes the bound ones before adding the rest to the
	 * caller's set; with body free {x, y} and bound {x}, only y is added.
	 */
	public void getFreeVariables(Set<Variable> variables) {
		Set<Variable> free = formula.getFreeVariables();
		free.removeAll(boundVariables);
		variables.addAll(free);
	}

	/**
	 * Closed means no free variables remain after the bound ones are removed, while isGround asks
	 * the body alone.
	 */
	public boolean isClosed() {
		return getFreeVariables().isEmpty();
	}

	public boolean isGround() {
		return formula.isGround();
	}

	public boolean isInNNF() {
		return formula.isInNNF();
	}

	public Formula getNNF() {
		return create(owner, boundVariables, formula.getNNF());
	}

	/**
	 * Negating an existential gives a universal over the same variables with the complemented
	 * body, so the result stays in negation normal form.
	 */
	public Formula getClassicalComplementNNF() {
		return UniversalFormula.create(owner, boundVariables, formula.getClassicalComplementNNF());
	}

	public Formula getDefaultComplementNNF() {
		return UniversalFormula.create(owner, boundVariables, formula.getDefaultComplementNNF());
	}

	/**
	 * Drops the bound variables from a copy of the substitution so bound occurrences are never
	 * replaced; with bound {x} and {x→a, y→b}, only y→b reaches the body, and if nothing is left
	 * the formula itself is returned.
	 */
	public Formula apply(Map<Variable, Term> substitution) {
		Map<Variable, Term> mapping = new HashMap<Variable, Term>(substitution);
		mapping.keySet().removeAll(boundVariables);
		return mapping.isEmpty() ? this : create(owner, boundVariables, formula.apply(mapping));
	}
}
