// Stand-in for the SolreVex host core (not in this repository, served by no registry): named performance values; the first one added is the
// main criterion, and a higher value is better.
package com.solrevex.operator.performance;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.operator.ResultObjectAdapter;

public class PerformanceVector extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, Double> criteria = new LinkedHashMap<>();

	public void addCriterion(String name, double value) {
		criteria.put(name, value);
	}

	/** NaN for an unknown name. */
	public double getCriterion(String name) {
		Double value = criteria.get(name);
		return value == null ? Double.NaN : value;
	}

	public double getMainCriterionValue() {
		return criteria.isEmpty() ? Double.NaN : criteria.values().iterator().next();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("PerformanceVector");
		for (Map.Entry<String, Double> entry : criteria.entrySet()) {
			result.append(System.lineSeparator()).append(entry.getKey()).append(": ").append(entry.getValue());
		}
		return result.toString();
	}
}
