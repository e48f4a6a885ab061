// Stand-in for the SolreVex host core (not in this repository, served by no registry): a number an operator shows while it runs (for logging).
package com.solrevex.operator;

public abstract class ValueDouble extends Value {

	public ValueDouble(String key, String description) {
		super(key, description);
	}

	public abstract double getDoubleValue();

	@Override
	public boolean isNominal() {
		return false;
	}

	@Override
	public Object getValue() {
		return getDoubleValue();
	}
}
