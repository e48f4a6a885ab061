// Stand-in for the REQUIEM query rewriter (not in this repository, served by no registry): a mapping of variables to terms, and the most general unifier of two terms.
package org.oxford.comlab.requiem.rewriter;

import java.util.HashMap;

public class Substitution extends HashMap<Variable, Term> {

	private static final long serialVersionUID = 1L;

	/** The most general unifier of the two terms (idempotent), or null if they do not unify. */
	public static Substitution mostGeneralUnifier(Term t1, Term t2, TermFactory termFactory) {
		Substitution substitution = new Substitution();
		return substitution.unify(t1, t2, termFactory) ? substitution : null;
	}

	private boolean unify(Term t1, Term t2, TermFactory termFactory) {
		t1 = t1.apply(this, termFactory);
		t2 = t2.apply(this, termFactory);
		if (t1.equals(t2)) {
			return true;
		}
		if (t1 instanceof Variable) {
			return bind((Variable) t1, t2, termFactory);
		}
		if (t2 instanceof Variable) {
			return bind((Variable) t2, t1, termFactory);
		}
		if (!t1.getName().equals(t2.getName()) || t1.getArity() != t2.getArity()) {
			return false;
		}
		for (int i = 0; i < t1.getArity(); i++) {
			if (!unify(t1.getArgument(i), t2.getArgument(i), termFactory)) {
				return false;
			}
		}
		return true;
	}

	private boolean bind(Variable variable, Term term, TermFactory termFactory) {
		if (term.contains(variable)) {
			return false;
		}
		Substitution single = new Substitution();
		single.put(variable, term);
		for (Entry<Variable, Term> entry : entrySet()) {
			entry.setValue(entry.getValue().apply(single, termFactory));
		}
		put(variable, term);
		return true;
	}
}
