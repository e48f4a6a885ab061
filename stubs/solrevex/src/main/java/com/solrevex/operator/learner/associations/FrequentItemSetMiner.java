// Stand-in for the SolreVex host core (not in this repository, served by no registry): the core operator that finds frequent item sets, to feed the
// association operators of the parts (key frequent_item_sets). Each regular binominal attribute is an item, held by
// the examples whose value is the positive one; sets are grown level by level (every subset of a frequent set
// is frequent) and counted over the examples. A set is frequent when it is held by at least min_support of them.
package com.solrevex.operator.learner.associations;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.tools.Ontology;

public class FrequentItemSetMiner extends Operator {

	public static final String PARAMETER_MIN_SUPPORT = "min_support";

	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort exampleSetOutput = getOutputPorts().createPassThroughPort("example set");
	private final OutputPort frequentSetsOutput = getOutputPorts().createPort("frequent sets");

	public FrequentItemSetMiner(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
		getTransformer().addGenerationRule(frequentSetsOutput, FrequentItemSets.class);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		List<Attribute> attributes = new ArrayList<>();
		for (Attribute attribute : exampleSet.getAttributes()) {
			if (attribute.getValueType() != Ontology.BINOMINAL) {
				throw new UserError(this, 120, attribute.getName(), "binominal");
			}
			attributes.add(attribute);
		}
		int n = exampleSet.size();
		BitSet[] holders = new BitSet[attributes.size()];
		for (int i = 0; i < holders.length; i++) {
			holders[i] = new BitSet(n);
		}
		int row = 0;
		for (Example example : exampleSet) {
			for (int i = 0; i < holders.length; i++) {
				Attribute attribute = attributes.get(i);
				if (example.getValue(attribute) == attribute.getMapping().getPositiveIndex()) {
					holders[i].set(row);
				}
			}
			row++;
		}
		int minFrequency = (int) Math.ceil(getParameterAsDouble(PARAMETER_MIN_SUPPORT) * n);
		FrequentItemSets result = new FrequentItemSets(n);
		NamedItem[] items = new NamedItem[holders.length];
		Map<List<Integer>, BitSet> level = new LinkedHashMap<>();
		for (int i = 0; i < holders.length; i++) {
			items[i] = new NamedItem(attributes.get(i).getName(), holders[i].cardinality());
			if (items[i].getFrequency() >= minFrequency && items[i].getFrequency() > 0) {
				level.put(List.of(i), holders[i]);
			}
		}
		while (!level.isEmpty()) {
			for (Map.Entry<List<Integer>, BitSet> set : level.entrySet()) {
				List<Item> setItems = new ArrayList<>();
				for (int i : set.getKey()) {
					setItems.add(items[i]);
				}
				result.addFrequentSet(new FrequentItemSet(setItems, set.getValue().cardinality()));
			}
			checkForStop();
			Map<List<Integer>, BitSet> next = new LinkedHashMap<>();
			for (Map.Entry<List<Integer>, BitSet> set : level.entrySet()) {
				List<Integer> indices = set.getKey();
				for (int i = indices.get(indices.size() - 1) + 1; i < holders.length; i++) {
					List<Integer> grown = new ArrayList<>(indices);
					grown.add(i);
					if (!subsetsFrequent(grown, level)) {
						continue;
					}
					BitSet holding = (BitSet) set.getValue().clone();
					holding.and(holders[i]);
					if (holding.cardinality() >= minFrequency && holding.cardinality() > 0) {
						next.put(grown, holding);
					}
				}
			}
			level = next;
		}
		exampleSetOutput.deliver(exampleSet);
		frequentSetsOutput.deliver(result);
	}

	private static boolean subsetsFrequent(List<Integer> set, Map<List<Integer>, BitSet> frequent) {
		for (int leftOut = 0; leftOut < set.size(); leftOut++) {
			List<Integer> subset = new ArrayList<>(set);
			subset.remove(leftOut);
			if (!frequent.containsKey(subset)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeDouble(PARAMETER_MIN_SUPPORT, "The share of examples a set must be held by.", 0, 1, 0.1));
		return types;
	}

	/** An item named after its attribute; more frequent items sort first. */
	private static class NamedItem implements Item {

		private static final long serialVersionUID = 1L;

		private final String name;
		private int frequency;

		NamedItem(String name, int frequency) {
			this.name = name;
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

		@Override
		public int compareTo(Item other) {
			int byFrequency = Integer.compare(other.getFrequency(), frequency);
			return byFrequency != 0 ? byFrequency : name.compareTo(other.toString());
		}

		@Override
		public String toString() {
			return name;
		}
	}
}
