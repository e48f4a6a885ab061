// Stand-in for the SolreVex host core (not in this repository, served by no registry): an example set that shows the rows of the selected subsets of a partition of another set.
package com.solrevex.example.set;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ResultObjectAdapter;

public class SplittedExampleSet extends ResultObjectAdapter implements ExampleSet {

	private static final long serialVersionUID = 1L;

	private final ExampleSet parent;
	private final Partition partition;
	private final Attributes attributes;

	/** All subsets start selected. */
	public SplittedExampleSet(ExampleSet exampleSet, Partition partition) {
		this.parent = exampleSet;
		this.partition = partition;
		this.attributes = exampleSet.getAttributes();
		selectAllSubsets();
	}

	private SplittedExampleSet(SplittedExampleSet other) {
		this.parent = other.parent;
		this.partition = other.partition.clone();
		this.attributes = other.attributes.clone();
	}

	/** One subset per value of the attribute, in the order of the sorted values (numbers or strings). */
	public static SplittedExampleSet splitByAttribute(ExampleSet exampleSet, Attribute attribute) {
		List<Double> values = new ArrayList<>();
		for (Example example : exampleSet) {
			double value = example.getValue(attribute);
			if (!values.contains(value)) {
				values.add(value);
			}
		}
		if (attribute.isNominal()) {
			values.sort((a, b) -> attribute.getMapping().mapIndex(a.intValue())
					.compareTo(attribute.getMapping().mapIndex(b.intValue())));
		} else {
			Collections.sort(values);
		}
		int[] elements = new int[exampleSet.size()];
		int i = 0;
		for (Example example : exampleSet) {
			elements[i++] = values.indexOf(example.getValue(attribute));
		}
		return new SplittedExampleSet(exampleSet, new Partition(elements, values.size()));
	}

	public void selectSingleSubset(int index) {
		partition.clearSelection();
		partition.selectSubset(index);
	}

	public void selectAdditionalSubset(int index) {
		partition.selectSubset(index);
	}

	public void selectAllSubsets() {
		for (int i = 0; i < partition.getNumberOfSubsets(); i++) {
			partition.selectSubset(i);
		}
	}

	public void selectAllSubsetsBut(int index) {
		selectAllSubsets();
		partition.deselectSubset(index);
	}

	public void clearSelection() {
		partition.clearSelection();
	}

	public void invertSelection() {
		partition.invertSelection();
	}

	public int getNumberOfSubsets() {
		return partition.getNumberOfSubsets();
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public int size() {
		return partition.getSelectionSize();
	}

	@Override
	public Example getExample(int index) {
		return new Example(parent.getExample(partition.mapIndex(index)).getDataRow(), this);
	}

	@Override
	public ExampleTable getExampleTable() {
		return parent.getExampleTable();
	}

	@Override
	public Iterator<Example> iterator() {
		return new Iterator<Example>() {

			private int next = 0;

			@Override
			public boolean hasNext() {
				return next < size();
			}

			@Override
			public Example next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return getExample(next++);
			}
		};
	}

	@Override
	public IOObject copy() {
		return new SplittedExampleSet(this);
	}

	@Override
	public Object clone() {
		return new SplittedExampleSet(this);
	}

	@Override
	public String toString() {
		return "SplittedExampleSet (" + size() + " of " + parent.size() + " examples)";
	}

	@Override
	public String toResultString() {
		return new SimpleExampleSet(getExampleTable(), attributes, rows()).toResultString();
	}

	private int[] rows() {
		int[] rows = new int[size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = indexInTable(getExample(i));
		}
		return rows;
	}

	private int indexInTable(Example example) {
		for (int i = 0; i < getExampleTable().size(); i++) {
			if (getExampleTable().getDataRow(i) == example.getDataRow()) {
				return i;
			}
		}
		return -1;
	}
}
