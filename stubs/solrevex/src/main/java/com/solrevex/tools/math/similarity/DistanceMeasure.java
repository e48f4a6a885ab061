// Stand-in for the SolreVex host core (not in this repository, served by no registry): the distance between two points given as value arrays.
package com.solrevex.tools.math.similarity;

import java.io.Serializable;

public abstract class DistanceMeasure implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract double calculateDistance(double[] value1, double[] value2);
}
