// Stand-in for the SolreVex host core (not in this repository, served by no registry): the Euclidean distance.
package com.solrevex.tools.math.similarity.numerical;

import com.solrevex.tools.math.similarity.DistanceMeasure;

public class EuclideanDistance extends DistanceMeasure {

	private static final long serialVersionUID = 1L;

	@Override
	public double calculateDistance(double[] value1, double[] value2) {
		double sum = 0;
		for (int i = 0; i < value1.length; i++) {
			double difference = value1[i] - value2[i];
			sum += difference * difference;
		}
		return Math.sqrt(sum);
	}
}
