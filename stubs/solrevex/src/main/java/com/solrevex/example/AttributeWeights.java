// Stand-in for the SolreVex host core (not in this repository, served by no registry): a weight for each attribute name, in insertion order.
package com.solrevex.example;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.operator.ResultObjectAdapter;

public class AttributeWeights extends ResultObjectAdapter implements Cloneable {

	private static final long serialVersionUID = 1L;

	public static final int INCREASING = 1;
	public static final int DECREASING = -1;
	public static final int ORIGINAL_WEIGHTS = 0;
	public static final int ABSOLUTE_WEIGHTS = 1;

	private LinkedHashMap<String, Double> weights = new LinkedHashMap<>();

	public AttributeWeights() {
	}

	/** Every regular attribute of the set, with weight 1. */
	public AttributeWeights(ExampleSet exampleSet) {
		for (Attribute attribute : exampleSet.getAttributes()) {
			weights.put(attribute.getName(), 1.0d);
		}
	}

	public void setWeight(String name, double weight) {
		weights.put(name, weight);
	}

	/** NaN for a name without weight. */
	public double getWeight(String name) {
		Double weight = weights.get(name);
		return weight == null ? Double.NaN : weight;
	}

	public Collection<String> getAttributeNames() {
		return weights.keySet();
	}

	/** The index-th weight in insertion order. */
	public AttributeWeight getAveragable(int index) {
		String name = weights.keySet().stream().skip(index).findFirst().orElseThrow(IndexOutOfBoundsException::new);
		return new AttributeWeight(name, weights.get(name));
	}

	public int size() {
		return weights.size();
	}

	public int getSize() {
		return size();
	}

	/** Sorts the given names in place: direction 1 ascending, -1 descending; comparatorType 1 by |weight|. */
	public void sortByWeight(String[] names, int direction, int comparatorType) {
		Comparator<String> byWeight = Comparator.comparingDouble(name -> comparatorType == ABSOLUTE_WEIGHTS
				? Math.abs(getWeight(name)) : getWeight(name));
		Arrays.sort(names, direction == DECREASING ? byWeight.reversed() : byWeight);
	}

	/** Scales the weights linearly to [0, 1]; equal weights all become 1. */
	public void normalize() {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (double weight : weights.values()) {
			min = Math.min(min, weight);
			max = Math.max(max, weight);
		}
		for (Map.Entry<String, Double> entry : weights.entrySet()) {
			entry.setValue(max > min ? (entry.getValue() - min) / (max - min) : 1.0d);
		}
	}

	/** Reorders the weights by decreasing weight. */
	public void sort() {
		String[] names = weights.keySet().toArray(new String[0]);
		sortByWeight(names, DECREASING, ORIGINAL_WEIGHTS);
		LinkedHashMap<String, Double> sorted = new LinkedHashMap<>();
		for (String name : names) {
			sorted.put(name, weights.get(name));
		}
		weights = sorted;
	}

	@SuppressWarnings("unchecked")
	@Override
	public AttributeWeights clone() {
		AttributeWeights clone = new AttributeWeights();
		clone.weights = (LinkedHashMap<String, Double>) weights.clone();
		clone.setSource(getSource());
		return clone;
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("AttributeWeights");
		for (Map.Entry<String, Double> entry : weights.entrySet()) {
			result.append(System.lineSeparator()).append(entry.getKey()).append('\t').append(entry.getValue());
		}
		return result.toString();
	}
}
