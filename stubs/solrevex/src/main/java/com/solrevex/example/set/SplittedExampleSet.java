// Stand-in for the SolreVex host core (not in this repository, served by no registry): an example set split into parts (subsets) of
// which some are selected. The parts come from linear sampling (part i is the i-th run of consecutive examples, the parts
// differing in size by at most one), from a given partition, or from the values of an attribute.
package com.solrevex.example.set;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ResultObjectAdapter;

public class SplittedExampleSet extends ResultObjectAdapter implements ExampleSet {

	private static final long serialVersionUID = 1L;

	public static final int LINEAR_SAMPLING = 0;

	private final ExampleTable table;
	private final Attributes attributes;
	private final int[] rows;
	private final int[] partition;
	private final boolean[] chosen;
	private int[] selected;

	public SplittedExampleSet(ExampleSet exampleSet, int numberOfSubsets, int samplingType, boolean useLocalRandomSeed,
			int seed) {
		if (samplingType != LINEAR_SAMPLING) {
			throw new IllegalArgumentException("Only linear sampling is held by this stand-in.");
		}
		this.table = exampleSet.getExampleTable();
		this.attributes = exampleSet.getAttributes().clone();
		this.rows = SortedExampleSet.tableRows(exampleSet);
		this.partition = new int[rows.length];
		for (int i = 0; i < rows.length; i++) {
			partition[i] = (int) ((long) i * numberOfSubsets / rows.length);
		}
		this.chosen = new boolean[numberOfSubsets];
		selectAllSubsets();
	}

	/** The parts as the partition gives them (element i: the part of example i); all parts start selected. */
	public SplittedExampleSet(ExampleSet exampleSet, Partition partition) {
		this.table = exampleSet.getExampleTable();
		this.attributes = exampleSet.getAttributes().clone();
		this.rows = SortedExampleSet.tableRows(exampleSet);
		this.partition = partition.getElements();
		this.chosen = new boolean[partition.getNumberOfSubsets()];
		selectAllSubsets();
	}

	private SplittedExampleSet(SplittedExampleSet other) {
		this.table = other.table;
		this.attributes = other.attributes.clone();
		this.rows = other.rows;
		this.partition = other.partition;
		this.chosen = other.chosen.clone();
		this.selected = other.selected;
	}

	/** One part per value of the attribute, the parts in the order of the sorted values (numbers, or strings). */
	public static SplittedExampleSet splitByAttribute(ExampleSet exampleSet, Attribute attribute) {
		List<Double> values = new ArrayList<>();
		for (Example example : exampleSet) {
			double value = example.getValue(attribute);
			if (!values.contains(value)) {
				values.add(value);
			}
		}
		if (attribute.isNominal()) {
			values.sort((a, b) -> String.valueOf(attribute.getMapping().mapIndex(a.intValue()))
					.compareTo(String.valueOf(attribute.getMapping().mapIndex(b.intValue()))));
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

	public int getNumberOfSubsets() {
		return chosen.length;
	}

	public void selectSingleSubset(int index) {
		java.util.Arrays.fill(chosen, false);
		chosen[index] = true;
		update();
	}

	public void selectAdditionalSubset(int index) {
		chosen[index] = true;
		update();
	}

	public void selectAllSubsets() {
		java.util.Arrays.fill(chosen, true);
		update();
	}

	public void selectAllSubsetsBut(int index) {
		java.util.Arrays.fill(chosen, true);
		chosen[index] = false;
		update();
	}

	public void clearSelection() {
		java.util.Arrays.fill(chosen, false);
		update();
	}

	public void invertSelection() {
		for (int i = 0; i < chosen.length; i++) {
			chosen[i] = !chosen[i];
		}
		update();
	}

	private void update() {
		int count = 0;
		for (int part : partition) {
			count += part >= 0 && part < chosen.length && chosen[part] ? 1 : 0;
		}
		selected = new int[count];
		for (int i = 0, k = 0; i < partition.length; i++) {
			if (partition[i] >= 0 && partition[i] < chosen.length && chosen[partition[i]]) {
				selected[k++] = rows[i];
			}
		}
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public ExampleTable getExampleTable() {
		return table;
	}

	@Override
	public int size() {
		return selected.length;
	}

	@Override
	public Example getExample(int index) {
		return new Example(table.getDataRow(selected[index]), this);
	}

	/** The selected part alone, as an independent view over the same rows. */
	@Override
	public IOObject copy() {
		return new SimpleExampleSet(table, attributes.clone(), selected.clone());
	}

	/** The same split and selection, with its own attribute roles. */
	@Override
	public Object clone() {
		return new SplittedExampleSet(this);
	}

	@Override
	public String toResultString() {
		return new SimpleExampleSet(table, attributes, selected.clone()).toResultString();
	}
}
