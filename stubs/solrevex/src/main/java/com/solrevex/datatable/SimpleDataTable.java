// Stand-in for the SolreVex host core (not in this repository, served by no registry): a data table held in memory; a column that maps a string is nominal.
package com.solrevex.datatable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleDataTable implements DataTable {

	private final String name;
	private final String[] columns;
	private final boolean[] special;
	private final List<Map<String, Integer>> indices = new ArrayList<>();
	private final List<List<String>> values = new ArrayList<>();
	private final List<SimpleDataTableRow> rows = new ArrayList<>();

	public SimpleDataTable(String name, String[] columns) {
		this.name = name;
		this.columns = columns;
		this.special = new boolean[columns.length];
		for (int i = 0; i < columns.length; i++) {
			indices.add(null);
			values.add(null);
		}
	}

	public void setSpecial(int column, boolean isSpecial) {
		special[column] = isSpecial;
	}

	public boolean isSpecial(int column) {
		return special[column];
	}

	/** The index of the value in the column, added when new; the column becomes nominal. */
	public double mapString(int column, String value) {
		if (indices.get(column) == null) {
			indices.set(column, new HashMap<>());
			values.set(column, new ArrayList<>());
		}
		Integer index = indices.get(column).get(value);
		if (index == null) {
			index = values.get(column).size();
			indices.get(column).put(value, index);
			values.get(column).add(value);
		}
		return index;
	}

	public void add(SimpleDataTableRow row) {
		rows.add(row);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getNumberOfColumns() {
		return columns.length;
	}

	@Override
	public String getColumnName(int column) {
		return columns[column];
	}

	@Override
	public int getNumberOfRows() {
		return rows.size();
	}

	@Override
	public String getValueAsString(int row, int column) {
		double value = rows.get(row).getValue(column);
		if (values.get(column) != null) {
			return Double.isNaN(value) ? "?" : values.get(column).get((int) value);
		}
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}
}
