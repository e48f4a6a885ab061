// Stand-in for the SolreVex host core (not in this repository, served by no registry): helpers of the validation chains.
package com.solrevex.operator.validation;

import java.util.Collection;

import com.solrevex.operator.performance.PerformanceCriterion;
import com.solrevex.operator.performance.PerformanceVector;
import com.solrevex.tools.math.AverageVector;

public class Tools {

	/**
	 * The average over the performance vectors among the vectors: each criterion of the first holds the mean
	 * (and variance) of that criterion over all of them. An empty vector when there are none.
	 */
	public static PerformanceVector getPerformanceVector(Collection<AverageVector> averageVectors) {
		PerformanceVector result = new PerformanceVector();
		PerformanceVector first = null;
		for (AverageVector vector : averageVectors) {
			if (!(vector instanceof PerformanceVector)) {
				continue;
			}
			PerformanceVector performance = (PerformanceVector) vector;
			if (first == null) {
				first = performance;
				for (int i = 0; i < performance.size(); i++) {
					result.addCriterion((PerformanceCriterion) performance.getCriterion(i).clone());
				}
				if (performance.getMainCriterion() != null) {
					result.setMainCriterionName(performance.getMainCriterion().getName());
				}
				continue;
			}
			for (int i = 0; i < result.size(); i++) {
				PerformanceCriterion other = performance.getCriterion(result.getCriterion(i).getName());
				if (other != null) {
					result.getCriterion(i).buildAverage(other);
				}
			}
		}
		return result;
	}
}
