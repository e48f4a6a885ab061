// Stand-in for the SolreVex host core (not in this repository, served by no registry): an example set split into subsets, one of which is selected at a time.
package com.solrevex.example.set;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
	private final List<List<Integer>> subsets;
	private int selected = -1;

	private SplittedExampleSet(ExampleSet parent, List<List<Integer>> subsets) {
		this.parent = parent;
		this.subsets = subsets;
	}

	/** One subset per distinct value of the attribute, in the order the values first occur. */
	public static SplittedExampleSet splitByAttribute(ExampleSet exampleSet, Attribute attribute) {
		Map<Double, List<Integer>> byValue = new LinkedHashMap<>();
		for (int i = 0; i < exampleSet.size(); i++) {
			byValue.computeIfAbsent(exampleSet.getExample(i).getValue(attribute), v -> new ArrayList<>()).add(i);
		}
		return new SplittedExampleSet(exampleSet, new ArrayList<>(byValue.values()));
	}

	public int getNumberOfSubsets() {
		return subsets.size();
	}

	public void selectSingleSubset(int index) {
		selected = index;
	}

	@Override
	public Attributes getAttributes() {
		return parent.getAttributes();
	}

	@Override
	public int size() {
		return selected < 0 ? parent.size() : subsets.get(selected).size();
	}

	@Override
	public Example getExample(int index) {
		return parent.getExample(selected < 0 ? index : subsets.get(selected).get(index));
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
		SplittedExampleSet copy = new SplittedExampleSet(parent, subsets);
		copy.selected = selected;
		return copy;
	}

	@Override
	public Object clone() {
		return copy();
	}
}
