// Stand-in for the SolreVex host core (not in this repository, served by no registry): a measure of how well a model does.
package com.solrevex.operator.performance;

import com.solrevex.tools.math.Averagable;

public abstract class PerformanceCriterion extends Averagable implements Comparable<PerformanceCriterion> {

	private static final long serialVersionUID = 1L;

	/** Greater is better. */
	public abstract double getFitness();

	/** 1 when this one is fitter, -1 when less fit, 0 when equal. */
	@Override
	public int compareTo(PerformanceCriterion other) {
		return Double.compare(getFitness(), other.getFitness());
	}
}
