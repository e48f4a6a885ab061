// Stand-in for the SolreVex host core (not in this repository, served by no registry): a number in meta data that may be known only roughly.
package com.solrevex.operator.ports.metadata;

import java.io.Serializable;

public class MDInteger implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Integer value;

	/** Unknown. */
	public MDInteger() {
		this.value = null;
	}

	public MDInteger(int value) {
		this.value = value;
	}

	public boolean isKnown() {
		return value != null;
	}

	public Integer getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value == null ? "?" : value.toString();
	}
}
