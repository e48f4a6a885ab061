// Stand-in for the SolreVex host core (not in this repository, served by no registry): the performance criteria of a model, the first one added being the main one.
package com.solrevex.operator.performance;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.operator.ResultObjectAdapter;

public class PerformanceVector extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final Map<String, PerformanceCriterion> criteria = new LinkedHashMap<>();

	public void addCriterion(PerformanceCriterion criterion) {
		criteria.put(criterion.getName(), criterion);
	}

	public PerformanceCriterion getCriterion(String name) {
		return criteria.get(name);
	}

	public List<String> getCriteriaNames() {
		return new ArrayList<>(criteria.keySet());
	}

	public PerformanceCriterion getMainCriterion() {
		return criteria.isEmpty() ? null : criteria.values().iterator().next();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder("PerformanceVector");
		for (PerformanceCriterion criterion : criteria.values()) {
			text.append(System.lineSeparator()).append(criterion);
		}
		return text.toString();
	}
}
