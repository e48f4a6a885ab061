// Stand-in for the SolreVex host core (not in this repository, served by no registry): builds example sets from plain arrays.
package com.solrevex.example;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.table.AttributeFactory;
import com.solrevex.example.table.DoubleArrayDataRow;
import com.solrevex.example.table.MemoryExampleTable;
import com.solrevex.tools.Ontology;

public class ExampleSetFactory {

	/** One real attribute "att1".. per column, one example per row. */
	public static ExampleSet createExampleSet(double[][] data) {
		int columns = data.length == 0 ? 0 : data[0].length;
		List<Attribute> attributes = new ArrayList<>();
		for (int i = 0; i < columns; i++) {
			attributes.add(AttributeFactory.createAttribute("att" + (i + 1), Ontology.REAL));
		}
		MemoryExampleTable table = new MemoryExampleTable(attributes);
		for (double[] row : data) {
			table.addDataRow(new DoubleArrayDataRow(row.clone()));
		}
		return table.createExampleSet();
	}
}
