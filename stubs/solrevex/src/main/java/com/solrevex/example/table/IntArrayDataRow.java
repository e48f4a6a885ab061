// Stand-in for the SolreVex host core (not in this repository, served by no registry): a row stored as integers.
package com.solrevex.example.table;

public class IntArrayDataRow extends DataRow {

	private static final long serialVersionUID = 1L;

	private int[] data;

	public IntArrayDataRow(int[] data) {
		this.data = data;
	}

	@Override
	public double get(int index, double defaultValue) {
		return index < data.length ? data[index] : defaultValue;
	}

	@Override
	public void set(int index, double value) {
		data[index] = (int) value;
	}

	@Override
	public void ensureNumberOfColumns(int numberOfColumns) {
		if (data.length < numberOfColumns) {
			data = java.util.Arrays.copyOf(data, numberOfColumns);
		}
	}
}
