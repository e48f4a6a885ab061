/*
 * Stores a fixed set of subspace clusters and indexes them by the subspace each one reports, so
 * callers can list the subspaces and fetch the clusters of one.
 */
package com.solrevex.subspace;

import com.solrevex.operator.ResultObjectAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SubspaceClustering extends ResultObjectAdapter {

	private static final long serialVersionUID = 690592606744826762L;

	private final Set<SubspaceCluster> clusters;
	private final Map<Subspace, Set<SubspaceCluster>> subspaces;

	public SubspaceClustering(Collection<SubspaceCluster> clusters) {
		super();

		// Copying into a new set first drops duplicate clusters and detaches this object from
		// later changes to the caller's collection.
		this.clusters = Collections.unmodifiableSet(new HashSet<>(clusters));

		this.subspaces = new HashMap<Subspace, Set<SubspaceCluster>>();
		// Clusters whose subspaces are equal share one bucket, since the map compares keys with
		// equals and hashCode.
		for (SubspaceCluster cluster : clusters) {
			Subspace subspace = cluster.getSubspace();

			if (!this.subspaces.containsKey(subspace))
				this.subspaces.put(subspace, new HashSet<SubspaceCluster>());

			this.subspaces.get(subspace).add(cluster);
		}

		System.out.println(clusters.size() + " Subspace Cluster created in "
				+ this.subspaces.size() + " subspaces");
	}

	public Set<SubspaceCluster> getClusters() {
		return this.clusters;
	}

	public Set<Subspace> getSubspaces() {
		return Collections.unmodifiableSet(this.subspaces.keySet());
	}

	/**
	 * For a subspace with no clusters the map returns null, and wrapping null throws
	 * NullPointerException.
	 */
	public Set<SubspaceCluster> getCluster(Subspace subspace) {
		return Collections.unmodifiableSet(this.subspaces.get(subspace));
	}
}
