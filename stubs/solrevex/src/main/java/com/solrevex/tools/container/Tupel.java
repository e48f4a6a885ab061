// Stand-in for the SolreVex host core (not in this repository, served by no registry): a pair ordered by its first element.
package com.solrevex.tools.container;

import java.io.Serializable;

public class Tupel<A extends Comparable<A>, B> implements Comparable<Tupel<A, B>>, Serializable {

	private static final long serialVersionUID = 1L;

	private final A first;
	private final B second;

	public Tupel(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public A getFirst() {
		return first;
	}

	public B getSecond() {
		return second;
	}

	@Override
	public int compareTo(Tupel<A, B> other) {
		return first.compareTo(other.first);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
