// Stand-in for the SolreVex host core (not in this repository, served by no registry): shows an example set as a data table, with its attribute weights in the column names when given.
package com.solrevex.datatable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;

public class DataTableExampleSetAdapter implements DataTable {

	private final ExampleSet exampleSet;
	private final AttributeWeights weights;
	private final List<Attribute> attributes = new ArrayList<>();

	public DataTableExampleSetAdapter(ExampleSet exampleSet, AttributeWeights weights) {
		this.exampleSet = exampleSet;
		this.weights = weights;
		for (Iterator<Attribute> i = exampleSet.getAttributes().allAttributes(); i.hasNext();) {
			attributes.add(i.next());
		}
	}

	@Override
	public String getName() {
		return "ExampleSet";
	}

	@Override
	public int getNumberOfColumns() {
		return attributes.size();
	}

	@Override
	public String getColumnName(int column) {
		String name = attributes.get(column).getName();
		return weights == null ? name : name + " (" + weights.getWeight(name) + ")";
	}

	@Override
	public int getNumberOfRows() {
		return exampleSet.size();
	}

	@Override
	public String getValueAsString(int row, int column) {
		return exampleSet.getExample(row).getValueAsString(attributes.get(column));
	}
}
