// Stand-in for the Rapid query rewriter (not in this repository, served by no registry): the arguments of an atom.
package edu.raltarix.ivml.common.lp;

import java.util.Arrays;

public class Tuple {

	private final Term[] terms;

	public Tuple(Term... terms) {
		this.terms = terms;
	}

	public int size() {
		return terms.length;
	}

	public Term getTerm(int index) {
		return terms[index];
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Tuple && Arrays.equals(((Tuple) other).terms, terms);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(terms);
	}
}
