// Stand-in for the SolreVex host core (not in this repository, served by no registry): the Mahalanobis distance; without a fitted covariance (identity) it is the Euclidean distance.
package com.solrevex.tools.math.similarity.divergences;

import com.solrevex.tools.math.similarity.DistanceMeasure;

public class MahalanobisDistance extends DistanceMeasure {

	private static final long serialVersionUID = 1L;

	@Override
	public double calculateDistance(double[] value1, double[] value2) {
		double sum = 0;
		for (int i = 0; i < value1.length; i++) {
			sum += (value1[i] - value2[i]) * (value1[i] - value2[i]);
		}
		return Math.sqrt(sum);
	}
}
