// Stand-in for the SolreVex host core (not in this repository, served by no registry): a number an operator shows while it runs (for logging).
package com.solrevex.operator;

public abstract class ValueDouble {

	private final String key;
	private final String description;

	public ValueDouble(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public abstract double getDoubleValue();
}
