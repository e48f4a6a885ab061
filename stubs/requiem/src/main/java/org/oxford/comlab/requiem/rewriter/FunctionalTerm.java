// Stand-in for the REQUIEM query rewriter (not in this repository, served by no registry): a function symbol (or predicate, or constant) applied to arguments.
package org.oxford.comlab.requiem.rewriter;

public class FunctionalTerm extends Term {

	private final String name;
	private final Term[] arguments;

	FunctionalTerm(String name, Term[] arguments) {
		this.name = name;
		this.arguments = arguments;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getArity() {
		return arguments.length;
	}

	@Override
	public Term getArgument(int index) {
		return arguments[index];
	}

	@Override
	public Term[] getArguments() {
		return arguments;
	}

	@Override
	public Term apply(Substitution substitution, TermFactory termFactory) {
		if (arguments.length == 0) {
			return this;
		}
		Term[] applied = new Term[arguments.length];
		for (int i = 0; i < arguments.length; i++) {
			applied[i] = arguments[i].apply(substitution, termFactory);
		}
		return termFactory.getFunctionalTerm(name, applied);
	}

	@Override
	public boolean contains(Variable variable) {
		for (Term argument : arguments) {
			if (argument.contains(variable)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isGround() {
		for (Term argument : arguments) {
			if (!argument.isGround()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int getDepth() {
		int depth = 0;
		for (Term argument : arguments) {
			depth = Math.max(depth, argument.getDepth());
		}
		return arguments.length == 0 ? 0 : depth + 1;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof FunctionalTerm)) {
			return false;
		}
		FunctionalTerm term = (FunctionalTerm) other;
		return name.equals(term.name) && java.util.Arrays.equals(arguments, term.arguments);
	}

	@Override
	public int hashCode() {
		return name.hashCode() * 31 + java.util.Arrays.hashCode(arguments);
	}

	@Override
	public String toString() {
		if (arguments.length == 0) {
			return name;
		}
		StringBuilder text = new StringBuilder(name).append('(');
		for (int i = 0; i < arguments.length; i++) {
			text.append(i > 0 ? "," : "").append(arguments[i]);
		}
		return text.append(')').toString();
	}
}
