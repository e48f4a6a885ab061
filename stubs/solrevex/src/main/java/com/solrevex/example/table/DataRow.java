// Stand-in for the SolreVex host core (not in this repository, served by no registry): one row of a table; attributes read and write it by their table index.
package com.solrevex.example.table;

import java.io.Serializable;

import com.solrevex.example.Attribute;

public abstract class DataRow implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract double get(int index, double defaultValue);

	public abstract void set(int index, double value);

	public abstract void ensureNumberOfColumns(int numberOfColumns);

	public double get(Attribute attribute) {
		return attribute.getValue(this);
	}

	public void set(Attribute attribute, double value) {
		attribute.setValue(this, value);
	}
}
