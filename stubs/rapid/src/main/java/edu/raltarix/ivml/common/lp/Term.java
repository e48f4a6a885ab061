// Stand-in for the Rapid query rewriter (not in this repository, served by no registry): a term of a logic program atom.
package edu.raltarix.ivml.common.lp;

public abstract class Term {

	public abstract String getName();

	@Override
	public String toString() {
		return getName();
	}
}
