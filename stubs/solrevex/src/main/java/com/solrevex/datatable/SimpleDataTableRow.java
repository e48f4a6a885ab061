// Stand-in for the SolreVex host core (not in this repository, served by no registry): one row of a data table.
package com.solrevex.datatable;

public class SimpleDataTableRow {

	private final double[] values;

	public SimpleDataTableRow(double[] values) {
		this.values = values;
	}

	public double getValue(int column) {
		return values[column];
	}
}
