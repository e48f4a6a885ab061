// Stand-in for the SolreVex host core (not in this repository, served by no registry): information gain: the label entropy minus the weighted entropy of the parts.
package com.solrevex.operator.learner.tree.criterions;

import java.util.HashMap;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;

public class InfoGainCriterion implements Criterion {

	private final double minimalGain;

	public InfoGainCriterion(double minimalGain) {
		this.minimalGain = minimalGain;
	}

	@Override
	public double getMinimalGain() {
		return minimalGain;
	}

	@Override
	public double getBenefit(ExampleSet exampleSet, Attribute attribute, double splitValue) {
		Map<Double, Map<Double, Integer>> parts = new HashMap<>();
		Map<Double, Integer> all = new HashMap<>();
		for (Example example : exampleSet) {
			double value = example.getValue(attribute);
			double part = attribute.isNominal() ? value : (value <= splitValue ? 0 : 1);
			parts.computeIfAbsent(part, p -> new HashMap<>()).merge(example.getLabel(), 1, Integer::sum);
			all.merge(example.getLabel(), 1, Integer::sum);
		}
		double n = exampleSet.size();
		double gain = entropy(all);
		double[] partSizes = new double[parts.size()];
		int i = 0;
		for (Map<Double, Integer> counts : parts.values()) {
			double size = counts.values().stream().mapToInt(Integer::intValue).sum();
			gain -= size / n * entropy(counts);
			partSizes[i++] = size;
		}
		return benefit(gain, partSizes, n);
	}

	/** The benefit from the gain; the part sizes are for subclasses. */
	protected double benefit(double gain, double[] partSizes, double n) {
		return gain;
	}

	protected static double entropy(Map<Double, Integer> counts) {
		double n = counts.values().stream().mapToInt(Integer::intValue).sum();
		double entropy = 0;
		for (int count : counts.values()) {
			double p = count / n;
			entropy -= p * Math.log(p) / Math.log(2);
		}
		return entropy;
	}
}
