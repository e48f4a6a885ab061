// Stand-in for the SolreVex host core (not in this repository, served by no registry): the examples of a parent set at the given row numbers.
package com.solrevex.example.set;

import com.solrevex.example.ExampleSet;

public class MappedExampleSet extends SimpleExampleSet {

	private static final long serialVersionUID = 1L;

	public MappedExampleSet(ExampleSet parent, int[] mapping) {
		super(parent.getExampleTable(), parent.getAttributes().clone(), toTableRows(parent, mapping));
	}

	private static int[] toTableRows(ExampleSet parent, int[] mapping) {
		int[] rows = new int[mapping.length];
		for (int i = 0; i < mapping.length; i++) {
			rows[i] = parent instanceof SimpleExampleSet ? ((SimpleExampleSet) parent).getTableRow(mapping[i]) : mapping[i];
		}
		return rows;
	}
}
