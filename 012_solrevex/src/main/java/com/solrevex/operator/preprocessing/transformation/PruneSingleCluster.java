/*
 * Builds a reduced subspace clustering from the clusters of an input clustering, grouped by
 * subspace. Clusters of a subspace with more than one cluster are always kept. A subspace with a
 * lone cluster is dropped when the parameter is false; when it is true, the lone cluster is kept
 * unless it stems from a single unit. The reduced clustering goes to "pruned", and the input goes
 * out unchanged on the pass-through port.
 */
package com.solrevex.operator.preprocessing.transformation;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.subspace.Subspace;
import com.solrevex.subspace.SubspaceCluster;
import com.solrevex.subspace.SubspaceClustering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class PruneSingleCluster extends Operator {

	/**
	 * Boolean parameter key; getParameterTypes registers it with default false.
	 */
	public static final String PARAMETER_SINGLE_UNIT = "prune-just-single-units";
	
	private InputPort subspaceClusteringInput = getInputPorts().createPort("subspace clustering", SubspaceClustering.class);
	private OutputPort prunedOutput = getOutputPorts().createPort("pruned");
	private OutputPort subspaceClusteringOutput = getOutputPorts().createPassThroughPort("subspace clustering");

	public PruneSingleCluster(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(subspaceClusteringInput, subspaceClusteringOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		SubspaceClustering clustering = subspaceClusteringInput.getData(SubspaceClustering.class);
		boolean pruneJustSingleUnits = getParameterAsBoolean(PARAMETER_SINGLE_UNIT);
		
		Collection<SubspaceCluster> multipleCluster = new ArrayList<SubspaceCluster>();
		for (Subspace subspace : clustering.getSubspaces()) {
			// The clusters are fetched per subspace, so the pruning decision is made for each
			// subspace on its own.
			Set<SubspaceCluster> clusters = clustering.getCluster(subspace);
			
			// With several clusters, every one of them is kept, whether or not it stems from a
			// single unit.
			if (clusters.size() > 1) {
				multipleCluster.addAll(clusters);
			} else if (pruneJustSingleUnits) {
				// This branch is reached only when the subspace does not have more than one
				// cluster, so the first cluster taken here is treated as its only one.
				SubspaceCluster cluster = clusters.iterator().next();
				if (!cluster.isSingleUnitCluster()) {
					multipleCluster.add(cluster);
				}
			}
		}
		
		// A new clustering is built from the kept clusters, so the input clustering is left as it
		// was.
		prunedOutput.deliver(new SubspaceClustering(multipleCluster));
		subspaceClusteringOutput.deliver(clustering);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		types.add(new ParameterTypeBoolean(PARAMETER_SINGLE_UNIT, 
				"Just single cluster which are derived from a single unit will be pruned", 
				false, 
				true));
		
		return types;
	}

}
