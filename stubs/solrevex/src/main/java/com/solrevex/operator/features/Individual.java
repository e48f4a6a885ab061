// Stand-in for the SolreVex host core (not in this repository, served by no registry): one candidate of a feature search: a weight for
// each regular attribute (0 = left out) and, once evaluated, its performance.
package com.solrevex.operator.features;

import com.solrevex.operator.performance.PerformanceVector;

public class Individual {

	private final double[] weights;
	private volatile PerformanceVector performance;

	public Individual(double[] weights) {
		this.weights = weights;
	}

	public double[] getWeights() {
		return weights;
	}

	/** null while not evaluated. */
	public PerformanceVector getPerformance() {
		return performance;
	}

	public void setPerformance(PerformanceVector performance) {
		this.performance = performance;
	}

	public int getNumberOfUsedAttributes() {
		int used = 0;
		for (double weight : weights) {
			if (weight > 0) {
				used++;
			}
		}
		return used;
	}
}
