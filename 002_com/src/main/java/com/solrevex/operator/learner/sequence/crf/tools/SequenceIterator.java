/*
 * Splits the example set into sentences once, in the constructor, and then hands them out in
 * order. A new sentence starts wherever an example's sentence value differs from the value of the
 * example before it. Without any sentence attribute, every example reads 0, so the whole set
 * becomes one sentence.
 */
package com.solrevex.operator.learner.sequence.crf.tools;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

/**
 * Walks the sentences of a token set: runs of consecutive examples with the same value of the
 * sentence attribute (the attribute named, else the special attribute "batch").
 */
public class SequenceIterator implements Iterator<SequenceIterator.Sequence> {

	/** The examples of one sentence, in order. */
	public static class Sequence {

		private final ArrayList<Example> examples;

		Sequence(ArrayList<Example> examples) {
			this.examples = examples;
		}

		public ArrayList<Example> getExamplesAsList() {
			return examples;
		}

		public int size() {
			return examples.size();
		}
	}

	private final List<Sequence> sequences = new ArrayList<Sequence>();

	private int next = 0;

	public SequenceIterator(ExampleSet exampleSet, String attributeName) {
		Attribute sentence = attributeName == null || attributeName.isEmpty() ? null
				: exampleSet.getAttributes().get(attributeName);
		if (sentence == null) {
			sentence = exampleSet.getAttributes().getSpecial("batch");
		}
		ArrayList<Example> current = new ArrayList<Example>();
		double value = Double.NaN;
		for (Example example : exampleSet) {
			double v = sentence == null ? 0 : example.getValue(sentence);
			// Double.compare treats two NaN values as equal, so consecutive missing values stay in
			// one sentence. The starting NaN is never compared, because current is still empty
			// then. For example, values 1, 1, 2 give sentences of 2 and 1 examples.
			if (!current.isEmpty() && Double.compare(v, value) != 0) {
				sequences.add(new Sequence(current));
				current = new ArrayList<Example>();
			}
			current.add(example);
			value = v;
		}
		// The last run has no later change to close it, so it is added here; an empty set gives no
		// sequences.
		if (!current.isEmpty()) {
			sequences.add(new Sequence(current));
		}
	}

	public boolean hasNext() {
		return next < sequences.size();
	}

	public Sequence next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		return sequences.get(next++);
	}
}
