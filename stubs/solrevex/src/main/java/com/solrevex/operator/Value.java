// Stand-in for the SolreVex host core (not in this repository, served by no registry): a value an operator publishes under a key while
// it runs (for logging); nominal values are shown as text, the others as numbers.
package com.solrevex.operator;

public abstract class Value {

	private final String key;
	private final String description;

	public Value(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public abstract boolean isNominal();

	public abstract Object getValue();
}
