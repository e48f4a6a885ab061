/*
 * A named item carrying an integer frequency, which the aggregation operator uses to rebuild items
 * with summed counts.
 */
package com.solrevex.operator.preprocessing.association;

import com.solrevex.operator.learner.associations.Item;

/**
 * Simple default implementation of the {@link Item} interface.
 */
public class StringItem implements Item {

	private static final long serialVersionUID = -7963677912091349984L;

	private int frequency = 0;

	private String name;

	public StringItem(String item) {
		name = item;
	}

	/**
	 * Creates a new StringItem with the given frequency
	 */
	public StringItem(String item, int frequency) {
		this(item);
		this.frequency = frequency;
	}

	@Override
	public int getFrequency() {
		return frequency;
	}

	@Override
	public void increaseFrequency() {
		frequency++;
	}

	public void increaseFrequency(double value) {
		// The compound assignment narrows to int after adding, so a frequency of 2 increased by
		// 1.7 becomes 3.
		frequency += value;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof StringItem)) {
			return false;
		}
		StringItem o = (StringItem) other;
		// Equality needs both the same name and the same frequency, so items named alike with
		// counts 3 and 4 are not equal; hashCode mixes both fields to match.
		return name.equals(o.name) && frequency == o.frequency;
	}

	@Override
	public int hashCode() {
		return name.hashCode() ^ Double.valueOf(frequency).hashCode();
	}

	@Override
	public int compareTo(Item other) {
		Item comparer = other;
		if (comparer.getFrequency() == getFrequency()) {
			// Higher frequency sorts first; on equal frequency names sort in reverse order, so
			// with both at 5, "b" comes before "a", and only the same name at the same frequency
			// returns 0.
			return -1 * name.compareTo(other.toString());
		} else if (comparer.getFrequency() < getFrequency()) {
			return -1;
		} else {
			return 1;
		}
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	public void increaseFrequency(int value) {
		frequency += value;
	}
}
