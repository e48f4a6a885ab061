// Stand-in for the REQUIEM query rewriter (not in this repository, served by no registry): a variable, numbered.
package org.oxford.comlab.requiem.rewriter;

public class Variable extends Term {

	private final int index;

	Variable(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	@Override
	public String getName() {
		return "?" + index;
	}

	@Override
	public int getArity() {
		return 0;
	}

	@Override
	public Term getArgument(int index) {
		throw new IndexOutOfBoundsException();
	}

	@Override
	public Term[] getArguments() {
		return new Term[0];
	}

	@Override
	public Term apply(Substitution substitution, TermFactory termFactory) {
		Term value = substitution.get(this);
		return value == null ? this : value;
	}

	@Override
	public boolean contains(Variable variable) {
		return this == variable;
	}

	@Override
	public boolean isGround() {
		return false;
	}

	@Override
	public int getDepth() {
		return 0;
	}

	@Override
	public String toString() {
		return getName();
	}
}
