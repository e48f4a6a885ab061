// Stand-in for the SolreVex host core (not in this repository, served by no registry): a set of items with the number of transactions that hold them all.
package com.solrevex.operator.learner.associations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class FrequentItemSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final ArrayList<Item> items;
	private final int frequency;

	public FrequentItemSet(Collection<Item> items, int frequency) {
		this.items = new ArrayList<>(items);
		this.frequency = frequency;
	}

	public Collection<Item> getItems() {
		return items;
	}

	public int getFrequency() {
		return frequency;
	}

	public int getNumberOfItems() {
		return items.size();
	}

	@Override
	public String toString() {
		return items + " (" + frequency + ")";
	}
}
