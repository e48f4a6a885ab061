// Stand-in for the SolreVex host core (not in this repository, served by no registry): a pair of two values.
package com.solrevex.tools.container;

import java.io.Serializable;
import java.util.Objects;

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

	public void setFirst(T first) {
		this.first = first;
	}

	public K getSecond() {
		return second;
	}

	public void setSecond(K second) {
		this.second = second;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Pair)) {
			return false;
		}
		Pair<?, ?> pair = (Pair<?, ?>) other;
		return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}

	@Override
	public String toString() {
		return first + " : " + second;
	}
}
