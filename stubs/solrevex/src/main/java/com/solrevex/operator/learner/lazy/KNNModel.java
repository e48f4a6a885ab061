// Stand-in for the SolreVex host core (not in this repository, served by no registry): the model of k_nn: the training rows; the k nearest (squared differences of numerical values, 1 for each differing
// nominal value) vote for the label, the nearest first on ties.
package com.solrevex.operator.learner.lazy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;

public class KNNModel extends PredictionModel {

	private static final long serialVersionUID = 1L;

	private final int k;
	private final List<String> attributeNames = new ArrayList<>();
	private final List<Boolean> nominal = new ArrayList<>();
	private final List<String[]> values = new ArrayList<>();
	private final List<String> labels = new ArrayList<>();

	public KNNModel(ExampleSet exampleSet, int k) {
		super(exampleSet);
		this.k = k;
		for (Attribute attribute : exampleSet.getAttributes()) {
			attributeNames.add(attribute.getName());
			nominal.add(attribute.isNominal());
		}
		for (Example example : exampleSet) {
			values.add(row(example));
			labels.add(example.getValueAsString(exampleSet.getAttributes().getLabel()));
		}
	}

	private String[] row(Example example) {
		String[] row = new String[attributeNames.size()];
		for (int i = 0; i < row.length; i++) {
			Attribute attribute = example.getAttributes().get(attributeNames.get(i));
			row[i] = attribute == null ? "?" : nominal.get(i) ? example.getValueAsString(attribute)
					: Double.toString(example.getValue(attribute));
		}
		return row;
	}

	private double distance(String[] a, String[] b) {
		double distance = 0;
		for (int i = 0; i < a.length; i++) {
			if (nominal.get(i)) {
				distance += a[i].equals(b[i]) ? 0 : 1;
			} else {
				double difference = Double.parseDouble(a[i]) - Double.parseDouble(b[i]);
				distance += difference * difference;
			}
		}
		return distance;
	}

	@Override
	public ExampleSet performPrediction(ExampleSet exampleSet, Attribute predictedLabel) {
		for (Example example : exampleSet) {
			String[] query = row(example);
			List<Integer> order = new ArrayList<>();
			for (int i = 0; i < values.size(); i++) {
				order.add(i);
			}
			double[] distances = new double[values.size()];
			for (int i = 0; i < distances.length; i++) {
				distances[i] = distance(query, values.get(i));
			}
			order.sort((i, j) -> Double.compare(distances[i], distances[j]));
			Map<String, Integer> votes = new LinkedHashMap<>();
			for (int i = 0; i < Math.min(k, order.size()); i++) {
				votes.merge(labels.get(order.get(i)), 1, Integer::sum);
			}
			String best = null;
			for (Map.Entry<String, Integer> vote : votes.entrySet()) {
				if (best == null || vote.getValue() > votes.get(best)) {
					best = vote.getKey();
				}
			}
			example.setValue(predictedLabel, predictedLabel.getMapping().mapString(best));
		}
		return exampleSet;
	}

	@Override
	public String toString() {
		return k + "-nearest neighbour model on " + values.size() + " examples";
	}
}
