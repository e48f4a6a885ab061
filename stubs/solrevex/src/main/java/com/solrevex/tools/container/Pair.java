// Stand-in for the SolreVex host core (not in this repository, served by no registry): a pair of two values.
package com.solrevex.tools.container;

import java.io.Serializable;

public class Pair<T, K> implements Serializable {

	private static final long serialVersionUID = 1L;

	private T first;
	private K second;

	public Pair(T first, K second) {
		this.first = first;
		this.second = second;
	}

	public T getFirst() {
		return first;
	}

	public K getSecond() {
		return second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}

	public void setFirst(T first) {
		this.first = first;
	}

	public void setSecond(K second) {
		this.second = second;
	}
}
