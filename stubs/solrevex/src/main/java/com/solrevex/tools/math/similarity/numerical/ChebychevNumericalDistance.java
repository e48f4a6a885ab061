// Stand-in for the SolreVex host core (not in this repository, served by no registry): the Chebychev (maximum) distance.
package com.solrevex.tools.math.similarity.numerical;

import com.solrevex.tools.math.similarity.DistanceMeasure;

public class ChebychevNumericalDistance extends DistanceMeasure {

	private static final long serialVersionUID = 1L;

	@Override
	public double calculateDistance(double[] value1, double[] value2) {
		double max = 0;
		for (int i = 0; i < value1.length; i++) {
			max = Math.max(max, Math.abs(value1[i] - value2[i]));
		}
		return max;
	}
}
