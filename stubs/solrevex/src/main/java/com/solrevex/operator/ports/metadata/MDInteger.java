// Stand-in for the SolreVex host core (not in this repository, served by no registry): an integer in the meta data that may be unknown (new MDInteger() is unknown).
package com.solrevex.operator.ports.metadata;

import java.io.Serializable;

public class MDInteger implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer value;

	public MDInteger() {
		this.value = null;
	}

	public MDInteger(int value) {
		this.value = value;
	}

	public boolean isKnown() {
		return value != null;
	}

	public Integer getNumber() {
		return value;
	}

	@Override
	public String toString() {
		return value == null ? "?" : value.toString();
	}
}
