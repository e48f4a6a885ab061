/*
 * Re-counts, against an example set, the item sets whose recorded frequency falls below the
 * minimum support, and keeps those that reach it in the data. Sets already at or above the
 * threshold go straight into the result; the rest get a count starting at zero that rises as each
 * example is scanned, and a set moves to the result once its count reaches the threshold. An
 * example holds an item when its attribute's value equals that attribute's positive index. The
 * example set is passed on unchanged, and progress goes to standard error with one dot per hundred
 * examples.
 */
package com.solrevex.operator.preprocessing.association;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.learner.associations.FrequentItemSet;
import com.solrevex.operator.learner.associations.FrequentItemSets;
import com.solrevex.operator.learner.associations.Item;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetPrecondition;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.Ontology;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PruneFalsePositives extends Operator {

	public static final String PARAMETER_MIN_SUPPORT = "min_support";

	private InputPort itemSetsInput = getInputPorts().createPort("frequent sets", FrequentItemSets.class);
	private InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);

	private OutputPort itemSetsOutput = getOutputPorts().createPort("frequent sets");
	private OutputPort exampleSetOutput = getOutputPorts().createPort("example set");

	public PruneFalsePositives(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(itemSetsInput, itemSetsOutput);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
		exampleSetInput.addPrecondition(new ExampleSetPrecondition(exampleSetInput, Ontology.BINOMINAL,
				new String[] {}));
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData();
		FrequentItemSets itemSets = itemSetsInput.getData();
		// One positive index per attribute in iteration order; getItemsAsString reads this array
		// by the same position, so both must walk the attributes in the same order.
		double[] positiveIndices = getPositiveIndices(exampleSet.getAttributes());
		int n = exampleSet.size();
		double minSupp = getParameterAsDouble(PARAMETER_MIN_SUPPORT);

		FrequentItemSets result = new FrequentItemSets(n);
		Map<FrequentItemSet, Integer> check = new HashMap<FrequentItemSet, Integer>();
		// The threshold is truncated: a support of 0.05 over 321 examples gives 16.05, so 16. With
		// a support of 0 it is 0, and every set passes directly.
		int minFrequency = (int) (minSupp * n);
		for (FrequentItemSet itemSet : itemSets) {
			if (itemSet.getFrequency() >= minFrequency) {
				result.addFrequentSet(itemSet);
			} else {
				check.put(itemSet, 0);
			}
		}
		int examplesPerDot = 100;
		System.err.println("Checking " + check.size() + " itemsets.");
		System.err.println("Iterating over " + exampleSet.size() + " examples - each dot are " + examplesPerDot);
		int examples = 0;
		for (Example example : exampleSet) {
			Set<String> items = getItemsAsString(example, positiveIndices);
			// Sets that reach the threshold are collected here and removed after the scan over the
			// map's keys, since removing entries while iterating keySet would throw a
			// ConcurrentModificationException.
			Collection<FrequentItemSet> exceeded = new ArrayList<FrequentItemSet>();
			for (FrequentItemSet itemSet : check.keySet()) {
				if (supports(items, itemSet)) {
					int freq = check.get(itemSet);
					// A set is added on the supporting example that takes its count to
					// minFrequency, the bound stored sets are kept at: with minFrequency 16, the 16th.
					if (freq + 1 >= minFrequency) {
						exceeded.add(itemSet);
					} else {
						check.put(itemSet, freq + 1);
					}
				}
			}
			for (FrequentItemSet itemSet : exceeded) {
				check.remove(itemSet);
				// The added set records minFrequency, the count reached when it was added, not
				// the number of all its supporting examples.
				result.addFrequentSet(new FrequentItemSet(new ArrayList<Item>(itemSet.getItems()), minFrequency));
			}
			// Lets the process abort a long scan between examples.
			checkForStop();
			examples++;
			if ((examples % examplesPerDot) == 0) {
				System.err.print('.');
			}
		}
		System.err.println('.');
		itemSetsOutput.deliver(result);
		exampleSetOutput.deliver(exampleSet);
	}

	public Set<String> getItemsAsString(Example example, double[] positiveIndices) {
		Set<String> result = new HashSet<String>();
		int i = 0;
		for (Attribute attribute : example.getAttributes()) {
			double value = example.getValue(attribute);
			// i advances once per attribute, so each value is compared with the positive index
			// stored at that attribute's position.
			if (value == positiveIndices[i++]) {
				result.add(attribute.getName());
			}
		}
		return result;
	}

	public boolean supports(Set<String> items, FrequentItemSet itemSet) {
		for (Item item : itemSet.getItems()) {
			// Items are matched by name against attribute names; any item missing from the example
			// means no support, and an item set with no items is supported by every example.
			if (!items.contains(item.toString())) {
				return false;
			}
		}
		return true;
	}

	private double[] getPositiveIndices(Attributes attributes) {
		double[] positiveIndices = new double[attributes.size()];
		int i = 0;
		for (Attribute attribute : attributes) {
			positiveIndices[i++] = attribute.getMapping().getPositiveIndex();
		}
		return positiveIndices;
	}

	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeDouble(PARAMETER_MIN_SUPPORT,
				"The minimal support necessary in order to be added as a frequent item (set).", 0.0d, 1.0d, 0));
		return types;
	}

}
