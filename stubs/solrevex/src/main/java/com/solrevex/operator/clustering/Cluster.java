// Stand-in for the SolreVex host core (not in this repository, served by no registry): one cluster of a cluster model: its index and the ids of its examples.
package com.solrevex.operator.clustering;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class Cluster implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int clusterId;
	private final Collection<Object> exampleIds = new ArrayList<>();

	public Cluster(int clusterId) {
		this.clusterId = clusterId;
	}

	public int getClusterId() {
		return clusterId;
	}

	public Collection<Object> getExampleIds() {
		return exampleIds;
	}

	public int getNumberOfExamples() {
		return exampleIds.size();
	}
}
