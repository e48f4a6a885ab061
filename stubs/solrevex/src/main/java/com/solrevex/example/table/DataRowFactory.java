// Stand-in for the SolreVex host core (not in this repository, served by no registry): makes table rows; every type gives a dense row of doubles here.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;

public class DataRowFactory {

	public static final int TYPE_DOUBLE_ARRAY = 0;

	private final char decimalPointCharacter;

	public DataRowFactory(int type, char decimalPointCharacter) {
		this.decimalPointCharacter = decimalPointCharacter;
	}

	/** A row of the size, all zeros. */
	public DataRow create(int size) {
		return new DoubleArrayDataRow(new double[size]);
	}

	/**
	 * A row of the values for the attributes: a Number is taken as it is, a String of a nominal attribute is
	 * mapped (and added to its mapping), one of a numerical attribute parsed; null is missing.
	 */
	public DataRow create(Object[] values, Attribute[] attributes) {
		DataRow row = create(0);
		for (int i = 0; i < values.length; i++) {
			Object value = values[i];
			double number;
			if (value == null) {
				number = Double.NaN;
			} else if (value instanceof Number) {
				number = ((Number) value).doubleValue();
			} else if (attributes[i].isNominal()) {
				number = attributes[i].getMapping().mapString(value.toString());
			} else {
				number = Double.parseDouble(value.toString().trim().replace(decimalPointCharacter, '.'));
			}
			attributes[i].setValue(row, number);
		}
		return row;
	}
}
