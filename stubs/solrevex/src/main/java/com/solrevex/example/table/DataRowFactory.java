// Stand-in for the SolreVex host core (not in this repository, served by no registry): creates empty data rows of a given kind.
package com.solrevex.example.table;

import java.util.Arrays;

public class DataRowFactory {

	public static final int TYPE_DOUBLE_ARRAY = 0;

	private final int type;
	private final char decimalPointCharacter;

	public DataRowFactory(int type, char decimalPointCharacter) {
		this.type = type;
		this.decimalPointCharacter = decimalPointCharacter;
	}

	/** A dense row of the given width, every value missing (NaN). */
	public DataRow create(int size) {
		double[] data = new double[size];
		Arrays.fill(data, Double.NaN);
		return new DoubleArrayDataRow(data);
	}
}
