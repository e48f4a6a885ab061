package com.solrevex.operator.preprocessing.ie.features.tools;

import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

/**
 * A walk over the examples of a set that knows where it stands, so a feature can look at the
 * examples around the current one.
 */
public class ExampleIteration {

	private final ExampleSet exampleSet;

	private int index = -1;

	public ExampleIteration(ExampleSet exampleSet) {
		this.exampleSet = exampleSet;
	}

	public boolean hasNext() {
		return index + 1 < exampleSet.size();
	}

	public Example next() {
		index++;
		return exampleSet.getExample(index);
	}

	/** The current example. */
	public Example getExample() {
		return exampleSet.getExample(index);
	}

	/** The example at the offset from the current one, or null outside the set. */
	public Example getExample(int offset) {
		int i = index + offset;
		return i >= 0 && i < exampleSet.size() ? exampleSet.getExample(i) : null;
	}

	public int getIndex() {
		return index;
	}

	public ExampleSet getExampleSet() {
		return exampleSet;
	}
}
