// Stand-in for the SolreVex host core (not in this repository, served by no registry): a performance value given by number, e.g. one estimated by a learner.
package com.solrevex.operator.performance;

public class EstimatedPerformance extends PerformanceCriterion {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final double value;
	private final int exampleCount;
	private final boolean minimizeValue;

	/** minimizeValue: smaller is better (e.g. an error). */
	public EstimatedPerformance(String name, double value, int exampleCount, boolean minimizeValue) {
		this.name = name;
		this.value = value;
		this.exampleCount = exampleCount;
		this.minimizeValue = minimizeValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public double getMikroAverage() {
		return value;
	}

	public int getExampleCount() {
		return exampleCount;
	}

	@Override
	public double getFitness() {
		return minimizeValue ? -getAverage() : getAverage();
	}
}
