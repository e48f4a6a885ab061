// Stand-in for the SolreVex host core (not in this repository, served by no registry): named performance values; the first one added is the
// main criterion, and a higher value is better. Each is a PerformanceCriterion (a value given by name is one of
// a single measurement).
package com.solrevex.operator.performance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.operator.ResultObjectAdapter;

public class PerformanceVector extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, PerformanceCriterion> criteria = new LinkedHashMap<>();

	public void addCriterion(String name, double value) {
		PerformanceCriterion criterion = new PerformanceCriterion() {

			private static final long serialVersionUID = 1L;

			@Override
			public String getName() {
				return name;
			}
		};
		criterion.addValue(value);
		addCriterion(criterion);
	}

	public void addCriterion(PerformanceCriterion criterion) {
		criteria.put(criterion.getName(), criterion);
	}

	/** null for an unknown name. */
	public PerformanceCriterion getCriterion(String name) {
		return criteria.get(name);
	}

	public List<String> getCriteriaNames() {
		return new ArrayList<>(criteria.keySet());
	}

	public PerformanceCriterion getMainCriterion() {
		return criteria.isEmpty() ? null : criteria.values().iterator().next();
	}

	public double getMainCriterionValue() {
		return criteria.isEmpty() ? Double.NaN : getMainCriterion().getAverage();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("PerformanceVector");
		for (Map.Entry<String, PerformanceCriterion> entry : criteria.entrySet()) {
			result.append(System.lineSeparator()).append(entry.getKey()).append(": ").append(entry.getValue().getAverage());
		}
		return result.toString();
	}
}
