// Stand-in for the SolreVex host core (not in this repository, served by no registry): a value of an operator that can be logged while a process runs.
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

	public abstract Object getValue();

	public abstract boolean isNominal();
}
