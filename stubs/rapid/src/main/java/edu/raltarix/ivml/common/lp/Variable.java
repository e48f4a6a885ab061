// Stand-in for the Rapid query rewriter (not in this repository, served by no registry): a named variable; equal names are the same variable.
package edu.raltarix.ivml.common.lp;

public class Variable extends Term {

	private final String name;

	public Variable(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Variable && ((Variable) other).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
