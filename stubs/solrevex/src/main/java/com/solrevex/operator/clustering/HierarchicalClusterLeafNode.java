// Stand-in for the SolreVex host core (not in this repository, served by no registry): a leaf of a cluster tree, holding one example id.
package com.solrevex.operator.clustering;

import java.util.Collection;
import java.util.Collections;

public class HierarchicalClusterLeafNode extends HierarchicalClusterNode {

	private static final long serialVersionUID = 1L;

	private final Object exampleId;

	public HierarchicalClusterLeafNode(int clusterId, Object exampleId) {
		super(clusterId, 0.0d);
		this.exampleId = exampleId;
	}

	@Override
	public Collection<Object> getExampleIdsInSubtree() {
		return Collections.singletonList(exampleId);
	}
}
