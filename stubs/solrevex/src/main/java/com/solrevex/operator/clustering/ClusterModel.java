// Stand-in for the SolreVex host core (not in this repository, served by no registry): a model of k clusters over the examples of a set.
package com.solrevex.operator.clustering;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ResultObjectAdapter;

public class ClusterModel extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final List<Cluster> clusters = new ArrayList<>();

	public ClusterModel(ExampleSet exampleSet, int k) {
		for (int i = 0; i < k; i++) {
			clusters.add(new Cluster(i));
		}
	}

	public int getNumberOfClusters() {
		return clusters.size();
	}

	public Cluster getCluster(int index) {
		return clusters.get(index);
	}
}
