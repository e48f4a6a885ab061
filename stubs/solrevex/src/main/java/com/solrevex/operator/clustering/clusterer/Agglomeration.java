// Stand-in for the SolreVex host core (not in this repository, served by no registry): the merge of two clusters at a distance.
package com.solrevex.operator.clustering.clusterer;

public class Agglomeration {

	private final int clusterId1;
	private final int clusterId2;
	private final double distance;

	public Agglomeration(int clusterId1, int clusterId2, double distance) {
		this.clusterId1 = clusterId1;
		this.clusterId2 = clusterId2;
		this.distance = distance;
	}

	public int getClusterId1() {
		return clusterId1;
	}

	public int getClusterId2() {
		return clusterId2;
	}

	public double getDistance() {
		return distance;
	}
}
