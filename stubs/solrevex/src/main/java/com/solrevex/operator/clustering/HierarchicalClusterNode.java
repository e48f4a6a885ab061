// Stand-in for the SolreVex host core (not in this repository, served by no registry): a node of a cluster tree: its id, the distance at
// which it was merged and its sub nodes.
package com.solrevex.operator.clustering;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HierarchicalClusterNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int clusterId;
	private final double distance;
	private final List<HierarchicalClusterNode> subNodes = new ArrayList<>();

	public HierarchicalClusterNode(int clusterId, double distance) {
		this.clusterId = clusterId;
		this.distance = distance;
	}

	public void addSubNode(HierarchicalClusterNode node) {
		subNodes.add(node);
	}

	public List<HierarchicalClusterNode> getSubNodes() {
		return subNodes;
	}

	public int getClusterId() {
		return clusterId;
	}

	public double getDistance() {
		return distance;
	}

	/** The example ids of all leaves below this node. */
	public Collection<Object> getExampleIdsInSubtree() {
		List<Object> ids = new ArrayList<>();
		for (HierarchicalClusterNode node : subNodes) {
			ids.addAll(node.getExampleIdsInSubtree());
		}
		return ids;
	}
}
