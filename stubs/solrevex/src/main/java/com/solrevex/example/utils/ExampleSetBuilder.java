// Stand-in for the SolreVex host core (not in this repository, served by no registry): builds an example set in memory from rows of values (table index order) and roles.
package com.solrevex.example.utils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;

public class ExampleSetBuilder {

	private final MemoryExampleTable table;
	private final Map<Attribute, String> roles = new LinkedHashMap<>();

	ExampleSetBuilder(List<Attribute> attributes) {
		this.table = new MemoryExampleTable(attributes);
	}

	/** A size hint; the rows decide the size. */
	public ExampleSetBuilder withExpectedSize(int size) {
		return this;
	}

	public ExampleSetBuilder addRow(double[] values) {
		table.addDataRow(new DoubleArrayDataRow(values));
		return this;
	}

	public ExampleSetBuilder withRole(Attribute attribute, String role) {
		roles.put(attribute, role);
		return this;
	}

	public ExampleSet build() {
		ExampleSet exampleSet = table.createExampleSet();
		roles.forEach((attribute, role) -> exampleSet.getAttributes().setSpecialAttribute(attribute, role));
		return exampleSet;
	}
}
