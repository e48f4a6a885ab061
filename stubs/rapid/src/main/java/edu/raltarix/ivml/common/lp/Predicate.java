// Stand-in for the Rapid query rewriter (not in this repository, served by no registry): a predicate name with its arity.
package edu.raltarix.ivml.common.lp;

public class Predicate {

	private final String name;
	private final int arity;

	public Predicate(String name, int arity) {
		this.name = name;
		this.arity = arity;
	}

	public String getName() {
		return name;
	}

	public int getArity() {
		return arity;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Predicate && ((Predicate) other).name.equals(name) && ((Predicate) other).arity == arity;
	}

	@Override
	public int hashCode() {
		return name.hashCode() * 31 + arity;
	}

	@Override
	public String toString() {
		return name;
	}
}
