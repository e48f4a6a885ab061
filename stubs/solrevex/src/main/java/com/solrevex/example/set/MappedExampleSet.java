// Stand-in for the SolreVex host core (not in this repository, served by no registry): the rows of a parent example set chosen by a mapping
// of row indices, duplicates kept (bootstrapping draws with replacement); the attribute roles are the set's own.
package com.solrevex.example.set;

import java.util.Arrays;

import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.tools.RandomGenerator;

public class MappedExampleSet extends ResultObjectAdapter implements ExampleSet {

	private static final long serialVersionUID = 1L;

	private final ExampleSet parent;
	private final Attributes attributes;
	private final int[] mapping;

	/** The rows in the order of the mapping. */
	public MappedExampleSet(ExampleSet parent, int[] mapping) {
		this(parent, mapping, false);
	}

	/** sort: the rows in the order of the parent, else in the order of the mapping. */
	public MappedExampleSet(ExampleSet parent, int[] mapping, boolean sort) {
		this(parent, parent.getAttributes().clone(), mapping.clone());
		if (sort) {
			Arrays.sort(this.mapping);
		}
	}

	private MappedExampleSet(ExampleSet parent, Attributes attributes, int[] mapping) {
		this.parent = parent;
		this.attributes = attributes;
		this.mapping = mapping;
	}

	/** size row indices of the set drawn with replacement. */
	public static int[] createBootstrappingMapping(ExampleSet exampleSet, int size, RandomGenerator random) {
		int[] mapping = new int[size];
		for (int i = 0; i < size; i++) {
			mapping[i] = random.nextInt(exampleSet.size());
		}
		return mapping;
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public int size() {
		return mapping.length;
	}

	@Override
	public Example getExample(int index) {
		return new Example(parent.getExample(mapping[index]).getDataRow(), this);
	}

	@Override
	public ExampleTable getExampleTable() {
		return parent.getExampleTable();
	}

	@Override
	public IOObject copy() {
		return new MappedExampleSet(parent, attributes.clone(), mapping);
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public String toString() {
		return SimpleExampleSet.describe(this);
	}

	/** As SimpleExampleSet: a header line of the attribute names, then one line a row. */
	@Override
	public String toResultString() {
		return SimpleExampleSet.resultText(this);
	}
}
