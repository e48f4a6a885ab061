// Stand-in for the SolreVex host core (not in this repository, served by no registry): creates empty rows of a chosen kind.
package com.solrevex.example.table;

import java.util.Arrays;

public class DataRowFactory {

	public static final int TYPE_DOUBLE_ARRAY = 0;

	private final int type;

	public DataRowFactory(int type, char decimalPointCharacter) {
		this.type = type;
	}

	/** A row of the given number of missing values. */
	public DataRow create(int size) {
		double[] data = new double[size];
		Arrays.fill(data, Double.NaN);
		return new DoubleArrayDataRow(data);
	}

	public int getType() {
		return type;
	}
}
