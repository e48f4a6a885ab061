// Stand-in for the SolreVex host core (not in this repository, served by no registry): named performance criteria; the main criterion is
// the one named main, else the first one added; a higher value is better unless a criterion says otherwise. Averaged over runs,
// a criterion keeps its mean and variance.
package com.solrevex.operator.performance;

import com.solrevex.tools.math.AverageVector;

public class PerformanceVector extends AverageVector {

	private static final long serialVersionUID = 1L;

	private String mainCriterionName;

	public void addCriterion(PerformanceCriterion criterion) {
		addAveragable(criterion);
	}

	public void addCriterion(String name, double value) {
		addCriterion(new EstimatedPerformance(name, value, 1, false));
	}

	public PerformanceCriterion getCriterion(int index) {
		return (PerformanceCriterion) getAveragable(index);
	}

	/** The names of the criteria, in the order added. */
	public java.util.List<String> getCriteriaNames() {
		java.util.List<String> names = new java.util.ArrayList<>();
		for (int i = 0; i < size(); i++) {
			names.add(getAveragable(i).getName());
		}
		return names;
	}

	/** null for an unknown name. */
	public PerformanceCriterion getCriterion(String name) {
		return (PerformanceCriterion) getAveragable(name);
	}

	public void setMainCriterionName(String name) {
		this.mainCriterionName = name;
	}

	/** The criterion named main, else the first; null when there is none. */
	public PerformanceCriterion getMainCriterion() {
		if (mainCriterionName != null && getCriterion(mainCriterionName) != null) {
			return getCriterion(mainCriterionName);
		}
		return size() == 0 ? null : getCriterion(0);
	}

	/** NaN when there is no criterion. */
	public double getMainCriterionValue() {
		PerformanceCriterion main = getMainCriterion();
		return main == null ? Double.NaN : main.getAverage();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("PerformanceVector");
		for (int i = 0; i < size(); i++) {
			result.append(System.lineSeparator()).append(getAveragable(i));
		}
		return result.toString();
	}
}
