// Stand-in for the SolreVex host core (not in this repository, served by no registry): a symmetric matrix of distances: setting (i, j) sets
// (j, i) too.
package com.solrevex.operator.clustering.clusterer;

public class DistanceMatrix {

	private final double[][] distances;

	public DistanceMatrix(int size) {
		distances = new double[size][size];
	}

	public void set(int i, int j, double value) {
		distances[i][j] = value;
		distances[j][i] = value;
	}

	public double get(int i, int j) {
		return distances[i][j];
	}

	public int size() {
		return distances.length;
	}
}
