// Stand-in for the SolreVex host core (not in this repository, served by no registry): the cosine similarity, as a distance: 1 - cos.
package com.solrevex.tools.math.similarity.numerical;

import com.solrevex.tools.math.similarity.DistanceMeasure;

public class CosineSimilarity extends DistanceMeasure {

	private static final long serialVersionUID = 1L;

	@Override
	public double calculateDistance(double[] value1, double[] value2) {
		double dot = 0, norm1 = 0, norm2 = 0;
		for (int i = 0; i < value1.length; i++) {
			dot += value1[i] * value2[i];
			norm1 += value1[i] * value1[i];
			norm2 += value2[i] * value2[i];
		}
		return 1 - dot / Math.sqrt(norm1 * norm2);
	}
}
