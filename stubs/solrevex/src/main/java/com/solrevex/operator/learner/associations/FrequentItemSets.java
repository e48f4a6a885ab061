// Stand-in for the SolreVex host core (not in this repository, served by no registry): the frequent item sets found in a number of transactions.
package com.solrevex.operator.learner.associations;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.solrevex.operator.ResultObjectAdapter;

public class FrequentItemSets extends ResultObjectAdapter implements Iterable<FrequentItemSet> {

	private static final long serialVersionUID = 1L;

	private final int numberOfTransactions;
	private final List<FrequentItemSet> sets = new ArrayList<>();

	public FrequentItemSets(int numberOfTransactions) {
		this.numberOfTransactions = numberOfTransactions;
	}

	public int getNumberOfTransactions() {
		return numberOfTransactions;
	}

	public void addFrequentSet(FrequentItemSet set) {
		sets.add(set);
	}

	public int size() {
		return sets.size();
	}

	@Override
	public Iterator<FrequentItemSet> iterator() {
		return sets.iterator();
	}

	/** One line a set, fewest items first, then by name, with its support. */
	@Override
	public String toString() {
		List<String> lines = new ArrayList<>();
		for (FrequentItemSet set : sets) {
			List<String> names = new ArrayList<>();
			for (Item item : set.getItems()) {
				names.add(item.toString());
			}
			names.sort(null);
			lines.add(String.format("%03d%s\t%d\t%.3f", names.size(), names, set.getFrequency(),
					(double) set.getFrequency() / numberOfTransactions));
		}
		lines.sort(null);
		StringBuilder result = new StringBuilder("FrequentItemSets (" + sets.size() + " sets in " + numberOfTransactions
				+ " transactions)" + System.lineSeparator() + "items\tfrequency\tsupport");
		for (String line : lines) {
			result.append(System.lineSeparator()).append(line.substring(3));
		}
		return result.toString();
	}
}
