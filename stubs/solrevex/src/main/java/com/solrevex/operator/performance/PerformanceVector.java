// Stand-in for the SolreVex host core (not in this repository, served by no registry): the performance criteria of one run, one of them the main criterion.
package com.solrevex.operator.performance;

public class PerformanceVector extends com.solrevex.tools.math.AverageVector {

	private static final long serialVersionUID = 1L;

	private String mainCriterionName;

	public void addCriterion(PerformanceCriterion criterion) {
		addAveragable(criterion);
	}

	public PerformanceCriterion getCriterion(int index) {
		return (PerformanceCriterion) getAveragable(index);
	}

	public PerformanceCriterion getCriterion(String name) {
		return (PerformanceCriterion) getAveragable(name);
	}

	public void setMainCriterionName(String name) {
		this.mainCriterionName = name;
	}

	/** The criterion named main, else null. */
	public PerformanceCriterion getMainCriterion() {
		return mainCriterionName == null ? null : getCriterion(mainCriterionName);
	}
}
