package com.solrevex.operator.preprocessing.transformation;

import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.subspace.MinimalDescription;
import com.solrevex.subspace.MinimalDescriptionCollection;
import com.solrevex.subspace.NumericalInterval;
import com.solrevex.subspace.Region;
import com.solrevex.subspace.Subspace;
import com.solrevex.subspace.SubspaceCluster;
import com.solrevex.subspace.SubspaceClustering;
import com.solrevex.subspace.Unit;
import com.solrevex.tools.RandomGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes minimal descriptions for the clusters of a subspace clustering.
 * 
 */
public class FindMinimalDescription extends Operator {

	/** The subspace clustering input port */
	private InputPort subspaceClusteringInput = getInputPorts().createPort(
			"subspace clustering", SubspaceClustering.class);

	/** The output port for the minimal descriptions */
	private OutputPort minimalDescriptionsOutput = getOutputPorts()
			.createPort("minimal descriptions");

	/** The output port for the subspace clustering */
	private OutputPort subspaceClusteringOutput = getOutputPorts()
			.createPassThroughPort("subspace clustering");

	public FindMinimalDescription(OperatorDescription description) {
		super(description);

		getTransformer()
				.addPassThroughRule(subspaceClusteringInput,
						subspaceClusteringOutput);
		getTransformer().addGenerationRule(minimalDescriptionsOutput,
				IOObjectCollection.class);
	}

	@Override
	public void doWork() throws OperatorException {
		// compute minimal descriptions
		SubspaceClustering subspaceClustering = subspaceClusteringInput
				.getData();

		RandomGenerator random = RandomGenerator.getRandomGenerator(this);

		// Descriptions are grouped by subspace, so Subspace serves as a hash key. Output order
		// follows HashMap iteration, not cluster order.
		Map<Subspace, List<MinimalDescription>> descriptions = new HashMap<Subspace, List<MinimalDescription>>();
		for (SubspaceCluster cluster : subspaceClustering.getClusters()) {
			Set<Region> regions = computeRegions(cluster, random);
			if (!descriptions.containsKey(cluster.getSubspace())) {
				descriptions.put(cluster.getSubspace(),
						new ArrayList<MinimalDescription>());
			}

			descriptions.get(cluster.getSubspace()).add(
					new MinimalDescription(regions));
		}

		subspaceClusteringOutput.deliver(subspaceClustering);

		@SuppressWarnings("unchecked")
		IOObjectCollection<IOObjectCollection<MinimalDescription>> result = new IOObjectCollection();
		for (Subspace subspace : descriptions.keySet()) {
			result.add(new MinimalDescriptionCollection(descriptions
					.get(subspace), subspace.size()));
		}

		minimalDescriptionsOutput.deliver(result);
	}

	/**
	 * Partitions a subspace cluster into several regions
	 * 
	 * @param cluster
	 *            The cluster to partition
	 * @param random
	 *            The random number generator
	 */
	public Set<Region> computeRegions(SubspaceCluster cluster,
			RandomGenerator random) {
		// A cluster without units is rejected with IllegalArgumentException.
		Set<Unit> units = cluster.getUnits();
		if (units.isEmpty())
			throw new IllegalArgumentException("Cluster consist of no units");

		Set<Region> result = new HashSet<Region>();

		// A single unit is its own region, and no random number is drawn.
		if (units.size() == 1) {
			Region region = Region.createRegion(cluster.getSubspace(), units);
			result.add(region);
			return result;
		}

		Set<Unit> notInRegion = new HashSet<Unit>(units);
		// Each pass removes at least the picked unit, so the loop ends. Expansion may reach units
		// already in a region, so regions can overlap.
		while (!notInRegion.isEmpty()) {
			Unit unit = selectRandomUnit(notInRegion, random);
			Set<Unit> expanded = new HashSet<Unit>();
			expanded.add(unit);

			// The result depends on the random seed and on which unit starts the region.
			expand(expanded, cluster);

			notInRegion.removeAll(expanded);
			result.add(Region.createRegion(cluster.getSubspace(), expanded));
		}

		return result;
	}

	/**
	 * Expands the given units.
	 * 
	 * @param toExpand
	 *            The units to expand
	 * @param cluster
	 *            The surrounding cluster
	 */
	public void expand(Set<Unit> toExpand, SubspaceCluster cluster) {
		for (String attribute : cluster.getSubspace().getAttributeNames()) {
			expand(toExpand, cluster, attribute);
		}
	}

	/**
	 * Expands the given units on the given attribute (into both directions).
	 * 
	 * @param toExpand
	 *            The units to expand
	 * @param cluster
	 *            The surrounding cluster
	 */
	public void expand(Set<Unit> toExpand, SubspaceCluster cluster,
			String attribute) {
		// Grows left as far as possible, then right.
		while (expand(toExpand, cluster, attribute, NumericalInterval.Direction.LEFT))
			;
		while (expand(toExpand, cluster, attribute, NumericalInterval.Direction.RIGHT))
			;
	}

	/**
	 * Expands the given units (into the given direction).
	 * 
	 * @param toExpand
	 *            The units to expand
	 * @param cluster
	 *            The surrounding cluster
	 * @param direction
	 *            The direction of the expansion
	 * @return Whether every unit had a neighbor and the neighbors were added
	 */
	public boolean expand(Set<Unit> toExpand, SubspaceCluster cluster,
			String attribute, NumericalInterval.Direction direction) {
		// Neighbors are collected apart from toExpand so the set is not changed while it is
		// iterated.
		Set<Unit> expanded = new HashSet<Unit>();
		for (Unit unit : toExpand) {
			Unit neighbor = cluster.getNeighbor(unit, direction, attribute);
			// All or nothing: if any unit lacks a neighbor, nothing is added. This keeps the
			// expanded units a full block. Example: expanding {u1,u2} along b needs a neighbor for
			// both.
			if (neighbor == null)
				return false;
			expanded.add(neighbor);
		}

		toExpand.addAll(expanded);
		return true;
	}

	/**
	 * Selects one unit randomly from the given set of units.
	 * 
	 * @param units
	 *            The input set of units
	 * @param random
	 *            The random number generator
	 * @return One unit chosen by random
	 */
	public Unit selectRandomUnit(Set<Unit> units, RandomGenerator random) {
		// The single-element shortcut does not advance the generator.
		if (units.size() == 1)
			return units.iterator().next();

		// Copied into a list for indexed access. The pick depends on both the seed and the set's
		// iteration order.
		return new ArrayList<Unit>(units)
				.get(random.nextInt(units.size()));
	}
}
