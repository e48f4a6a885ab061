// Stand-in for the SolreVex host core (not in this repository, served by no registry): a dense row of doubles.
package com.solrevex.example.table;

import java.util.Arrays;

public class DoubleArrayDataRow extends DataRow {

	private static final long serialVersionUID = 1L;

	private double[] data;

	public DoubleArrayDataRow(double[] data) {
		this.data = data;
	}

	@Override
	public double get(int index, double defaultValue) {
		return index >= 0 && index < data.length ? data[index] : defaultValue;
	}

	@Override
	public void set(int index, double value) {
		ensureNumberOfColumns(index + 1);
		data[index] = value;
	}

	@Override
	public void ensureNumberOfColumns(int numberOfColumns) {
		if (data.length < numberOfColumns) {
			int old = data.length;
			data = Arrays.copyOf(data, numberOfColumns);
			Arrays.fill(data, old, numberOfColumns, Double.NaN);
		}
	}
}
