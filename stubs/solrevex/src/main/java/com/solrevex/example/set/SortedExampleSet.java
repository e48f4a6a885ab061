// Stand-in for the SolreVex host core (not in this repository, served by no registry): the rows of an example set ordered by one attribute (missing values
// last), as a view over the same table.
package com.solrevex.example.set;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.ExampleTable;

public class SortedExampleSet extends SimpleExampleSet {

	private static final long serialVersionUID = 1L;

	public static final int INCREASING = 0;
	public static final int DECREASING = 1;

	public SortedExampleSet(ExampleSet parent, Attribute sortingAttribute, int sortingDirection) {
		super(parent.getExampleTable(), parent.getAttributes().clone(), sortedRows(parent, sortingAttribute, sortingDirection));
	}

	private static int[] sortedRows(ExampleSet parent, Attribute attribute, int direction) {
		int[] rows = tableRows(parent);
		List<Integer> order = new ArrayList<>();
		double[] values = new double[rows.length];
		int i = 0;
		for (Example example : parent) {
			values[i] = example.getValue(attribute);
			order.add(i++);
		}
		Comparator<Integer> byValue = (a, b) -> Double.compare(values[a], values[b]);
		order.sort((a, b) -> Double.isNaN(values[a]) || Double.isNaN(values[b])
				? Boolean.compare(Double.isNaN(values[a]), Double.isNaN(values[b]))
				: (direction == DECREASING ? byValue.reversed() : byValue).compare(a, b));
		int[] sorted = new int[rows.length];
		for (int k = 0; k < sorted.length; k++) {
			sorted[k] = rows[order.get(k)];
		}
		return sorted;
	}

	/** For each example of the set, the index of its row in the set's table. */
	static int[] tableRows(ExampleSet exampleSet) {
		ExampleTable table = exampleSet.getExampleTable();
		Map<DataRow, Integer> index = new IdentityHashMap<>();
		for (int row = 0; row < table.size(); row++) {
			index.put(table.getDataRow(row), row);
		}
		int[] rows = new int[exampleSet.size()];
		int i = 0;
		for (Example example : exampleSet) {
			rows[i++] = index.get(example.getDataRow());
		}
		return rows;
	}
}
