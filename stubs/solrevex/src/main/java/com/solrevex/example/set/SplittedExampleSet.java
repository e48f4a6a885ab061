// Stand-in for the SolreVex host core (not in this repository, served by no registry): an example set split into parts of which one, or all, is selected.
// Only linear sampling is held: part i is the i-th run of consecutive examples, the parts differing in size
// by at most one.
package com.solrevex.example.set;

import java.util.Iterator;
import java.util.NoSuchElementException;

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
		selectAllSubsets();
	}

	public void selectSingleSubset(int index) {
		int count = 0;
		for (int part : partition) {
			count += part == index ? 1 : 0;
		}
		selected = new int[count];
		for (int i = 0, k = 0; i < partition.length; i++) {
			if (partition[i] == index) {
				selected[k++] = rows[i];
			}
		}
	}

	public void selectAllSubsets() {
		selected = rows.clone();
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

	/** The selected part alone, as an independent view over the same rows. */
	@Override
	public IOObject copy() {
		return new SimpleExampleSet(table, attributes.clone(), selected.clone());
	}

	@Override
	public Object clone() {
		return copy();
	}
}
