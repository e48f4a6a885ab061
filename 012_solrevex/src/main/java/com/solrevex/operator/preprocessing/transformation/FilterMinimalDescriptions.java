/*
 * Drops whole groups of subspace-cluster descriptions that fail any of four optional thresholds:
 * cluster count, dimension, Jaccard index and Rand index. Each surviving group is rebuilt as a new
 * collection, with its coverage, Jaccard and Rand copied over, and sent to the pruned port. The
 * input passes through unchanged on the original port. The Jaccard and Rand values read here are
 * the ones stored on the groups earlier, as SubspaceClusterStatistics stores them.
 */
package com.solrevex.operator.preprocessing.transformation;

import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.subspace.MinimalDescription;
import com.solrevex.subspace.MinimalDescriptionCollection;

import java.util.ArrayList;
import java.util.List;

public class FilterMinimalDescriptions extends Operator {

	/** The parameter name for the minimal cluster count */
	private static final String PARAMETER_MIN_CLUSTER_COUNT = "min_cluster_count";

	/** The parameter name for the minimal dimension */
	private static final String PARAMETER_MIN_DIMENSION = "min_dimension";

	/** The parameter name for the minimal jaccard index */
	private static final String PARAMETER_MIN_JACCARD = "min_jaccard";

	/** The parameter name for the minimal rand index */
	private static final String PARAMETER_MIN_RAND = "min_rand";

	private InputPort minimalDescription = getInputPorts().createPort(
			"minimal description", IOObjectCollection.class);

	private OutputPort prunedMinimalDescription = getOutputPorts().createPort(
			"pruned");

	private OutputPort passthroughPort = getOutputPorts().createPassThroughPort(
			"original");

	public FilterMinimalDescriptions(OperatorDescription description) {
		super(description);

		getTransformer().addPassThroughRule(minimalDescription,
				passthroughPort);
	}

	@Override
	public void doWork() throws OperatorException {

		@SuppressWarnings("unchecked")
		IOObjectCollection<MinimalDescriptionCollection> input = (IOObjectCollection<MinimalDescriptionCollection>) minimalDescription
				.getData();
		IOObjectCollection<MinimalDescriptionCollection> result = new IOObjectCollection<MinimalDescriptionCollection>();

		int minClusterCount = getParameterAsInt(PARAMETER_MIN_CLUSTER_COUNT);
		int minDimension = getParameterAsInt(PARAMETER_MIN_DIMENSION);
		double minJaccard = getParameterAsDouble(PARAMETER_MIN_JACCARD);
		double minRand = getParameterAsDouble(PARAMETER_MIN_RAND);

		// notPruned starts as a copy of the group's descriptions, and a failed threshold removes
		// them all, so each group is either kept whole or dropped, never thinned.
		for (MinimalDescriptionCollection collection : input.getObjects()) {
			List<MinimalDescription> notPruned = new ArrayList<MinimalDescription>(
					collection.getObjects());

			// A negative parameter, -1 by default, turns a check off; 0 turns it on but lets
			// through every group with a non-negative value. For example, with min_cluster_count
			// 3, a group of two descriptions is dropped.
			if (minClusterCount >= 0) {
				if (collection.size() < minClusterCount) {
					// not enough clusters
					notPruned.removeAll(collection.getObjects());
				}
			}
			if (minDimension >= 0) {
				if (collection.getDimension() < minDimension) {
					// not enough dimensions
					notPruned.removeAll(collection.getObjects());
				}
			}
			// The index checks compare with <, so a group whose Jaccard equals the threshold
			// passes.
			if (minJaccard >= 0.0) {
				if (collection.getJaccard() < minJaccard) {
					notPruned.removeAll(collection.getObjects());
				}
			}
			if (minRand >= 0.0) {
				if (collection.getRand() < minRand) {
					notPruned.removeAll(collection.getObjects());
				}
			}

			// Groups left empty, including any that had no descriptions to begin with, are not
			// added to the result.
			if (!notPruned.isEmpty()) {
				MinimalDescriptionCollection npColl = new MinimalDescriptionCollection(
						notPruned, collection.getDimension());
				npColl.setCoverage(collection.getCoverage());
				npColl.setJaccard(collection.getJaccard());
				npColl.setRand(collection.getRand());
				result.add(npColl);
			}
		}

		prunedMinimalDescription.deliver(result);
		passthroughPort.deliver(input);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		// Integer thresholds accept -1 up to Integer.MAX_VALUE and index thresholds accept -1 up
		// to 1; each defaults to -1, so no filter applies until one is set.
		ParameterType type = new ParameterTypeInt(
				PARAMETER_MIN_CLUSTER_COUNT,
				"Only subspace with at least the given cluster count will be used; not used if -1",
				-1, Integer.MAX_VALUE, -1);
		types.add(type);

		type = new ParameterTypeInt(
				PARAMETER_MIN_DIMENSION,
				"Only subspace with at least the given dimension will be used; not used if -1",
				-1, Integer.MAX_VALUE, -1);
		types.add(type);

		type = new ParameterTypeDouble(
				PARAMETER_MIN_JACCARD,
				"Only subspace with at least the given jaccard index will be used; not used if -1",
				-1, 1, -1);
		types.add(type);

		type = new ParameterTypeDouble(
				PARAMETER_MIN_RAND,
				"Only subspace with at least the given rand index will be used; not used if -1",
				-1, 1, -1);
		types.add(type);

		return types;
	}
}
