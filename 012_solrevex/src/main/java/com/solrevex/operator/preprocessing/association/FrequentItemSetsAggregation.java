/*
 * Combines a collection of frequent item set results into one result. Each item set is keyed by
 * its sorted item names, so sets holding the same items in any order fall under one key, and their
 * set frequencies and matching item frequencies are summed. The transaction counts of all inputs
 * are added up to form the result's total.
 */
package com.solrevex.operator.preprocessing.association;

import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.associations.FrequentItemSet;
import com.solrevex.operator.learner.associations.FrequentItemSets;
import com.solrevex.operator.learner.associations.Item;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Aggregates a collection of {@link FrequentItemSets} into a single one,
 * merging item sets that contain the same items.
 */
public class FrequentItemSetsAggregation extends Operator {

	public static final String PARAMETER_MIN_SUPPORT = "min_support";

	private InputPort itemSetsInputPort = getInputPorts().createPort("Collection of frequent itemsets",
			IOObjectCollection.class);
	private OutputPort itemSetOutputPort = getOutputPorts().createPort("Frequent Itemsets");

	public FrequentItemSetsAggregation(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(itemSetOutputPort, FrequentItemSets.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void doWork() throws OperatorException {
		IOObjectCollection<FrequentItemSets> itemSetCollection = (IOObjectCollection<FrequentItemSets>) itemSetsInputPort
				.getData();
		int nrOfTransactions = 0;
		// Maps each item set key to the set seen so far for it, or to the merged set once a
		// duplicate has been folded in.
		Map<String, FrequentItemSet> uniqueItemSets = new HashMap<>();
		for (FrequentItemSets itemSets : itemSetCollection.getObjects()) {
			nrOfTransactions += itemSets.getNumberOfTransactions();
			for (FrequentItemSet itemSet : itemSets) {
				String asString = getItemSetKey(itemSet);
				if (uniqueItemSets.containsKey(asString)) {
					// A repeat is merged with the stored entry and replaces it, so three inputs
					// with the same items end up summed into a single set.
					uniqueItemSets.put(asString, merge(itemSet, uniqueItemSets.get(asString)));
				} else {
					uniqueItemSets.put(asString, itemSet);
				}
			}
		}
		// The total transactions is the sum over all inputs, so inputs of 100 and 250 transactions
		// give 350.
		FrequentItemSets result = new FrequentItemSets(nrOfTransactions);
		for (FrequentItemSet uniqueItemSet : uniqueItemSets.values()) {
			result.addFrequentSet(uniqueItemSet);
		}
		itemSetOutputPort.deliver(result);
	}

	private FrequentItemSet merge(FrequentItemSet fis1, FrequentItemSet fis2) {
		List<Item> items = new ArrayList<Item>();
		for (Item i1 : fis1.getItems()) {
			for (Item i2 : fis2.getItems()) {
				if (equalItemsExcludingFrequency(i1, i2)) {
					// Items are paired by name and a new StringItem carries the summed count; for
					// {a:3, b:2} with frequency 2 and {b:4, a:1} with frequency 1, the result has
					// a:4 and b:6 in the first set's order and frequency 3.
					items.add(new StringItem(i1.toString(), i1.getFrequency() + i2.getFrequency()));
				}
			}
		}
		return new FrequentItemSet(items, fis1.getFrequency() + fis2.getFrequency());
	}

	private boolean equalItemsExcludingFrequency(Item i1, Item i2) {
		return i1.toString().equals(i2.toString());
	}

	/**
	 * Item names are sorted before joining, so items "b" and "a" in either order both give the key
	 * "$_a$_b".
	 */
	private String getItemSetKey(FrequentItemSet itemSet) {
		List<String> itemStrings = new ArrayList<String>();
		for (Item item : itemSet.getItems()) {
			itemStrings.add(item.toString());
		}
		Collections.sort(itemStrings);
		StringBuilder builder = new StringBuilder();
		for (String s : itemStrings) {
			builder.append("$_");
			builder.append(s);
		}
		return builder.toString();
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeDouble(PARAMETER_MIN_SUPPORT,
				"The minimal support necessary in order to be added as a frequent item (set).", 0.0d, 1.0d, 0));
		return types;
	}

}
