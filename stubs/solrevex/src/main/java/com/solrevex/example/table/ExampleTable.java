// Stand-in for the SolreVex host core (not in this repository, served by no registry): the rows and columns under example sets.
package com.solrevex.example.table;

import com.solrevex.example.Attribute;
import com.solrevex.example.ExampleSet;

public interface ExampleTable extends java.io.Serializable {

	int size();

	DataRow getDataRow(int index);

	Attribute[] getAttributes();

	Attribute getAttribute(int index);

	int addAttribute(Attribute attribute);

	/** An example set of all rows, every attribute regular. */
	ExampleSet createExampleSet();
}
