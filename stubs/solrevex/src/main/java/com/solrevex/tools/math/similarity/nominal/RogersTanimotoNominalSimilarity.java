// Stand-in for the SolreVex host core (not in this repository, served by no registry): the Rogers-Tanimoto similarity of nominal values, as a distance: 1 - similarity.
package com.solrevex.tools.math.similarity.nominal;

import com.solrevex.tools.math.similarity.DistanceMeasure;

public class RogersTanimotoNominalSimilarity extends DistanceMeasure {

	private static final long serialVersionUID = 1L;

	@Override
	public double calculateDistance(double[] value1, double[] value2) {
		int equal = 0;
		for (int i = 0; i < value1.length; i++) {
			if (value1[i] == value2[i]) {
				equal++;
			}
		}
		int unequal = value1.length - equal;
		return 1 - (double) equal / (equal + 2 * unequal);
	}
}
