// Stand-in for the REQUIEM query rewriter (not in this repository, served by no registry): a term: a variable, or a function symbol applied to terms (atoms are function terms whose name is the predicate; constants have arity 0).
package org.oxford.comlab.requiem.rewriter;

public abstract class Term {

	public abstract String getName();

	public abstract int getArity();

	public abstract Term getArgument(int index);

	public abstract Term[] getArguments();

	/** The term with the substitution applied, built through the factory. */
	public abstract Term apply(Substitution substitution, TermFactory termFactory);

	/** Whether the variable occurs in this term. */
	public abstract boolean contains(Variable variable);

	public abstract boolean isGround();

	/** The depth of nested function terms (a variable or constant has depth 0). */
	public abstract int getDepth();
}
