/*
 * Turns frequent item sets into a subspace clustering. Each non-empty item set becomes a unit of
 * parsed intervals, units are grouped by their subspace, and ClusterSearch finds clusters within
 * each group. All clusters from all subspaces are delivered together as one SubspaceClustering.
 */
package com.solrevex.operator.preprocessing.transformation;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.learner.associations.FrequentItemSet;
import com.solrevex.operator.learner.associations.FrequentItemSets;
import com.solrevex.operator.learner.associations.Item;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.subspace.ClusterSearch;
import com.solrevex.subspace.Interval;
import com.solrevex.subspace.ItemParser;
import com.solrevex.subspace.Subspace;
import com.solrevex.subspace.SubspaceCluster;
import com.solrevex.subspace.SubspaceClustering;
import com.solrevex.subspace.Unit;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FrequentItemset2SubspaceCluster extends Operator {

	private InputPort fisInput = getInputPorts().createPort("frequentItemSets",
			FrequentItemSets.class);

	private OutputPort subspaceClusteringOutput = getOutputPorts()
			.createPort("subspace clustering");

	public FrequentItemset2SubspaceCluster(OperatorDescription description) {
		super(description);

		getTransformer().addGenerationRule(subspaceClusteringOutput,
				SubspaceClustering.class);
	}

	@Override
	public void doWork() throws OperatorException {
		FrequentItemSets fis = fisInput.getData(FrequentItemSets.class);

		ItemParser parser = new ItemParser();

		Map<Subspace, Set<Unit>> units = new HashMap<Subspace, Set<Unit>>();
		for (FrequentItemSet set : fis) {
			// Empty item sets yield no intervals and are skipped.
			if (set.getNumberOfItems() == 0)
				continue;

			Collection<Interval> intervals = new ArrayList<Interval>();
			for (Item item : set.getItems()) {
				try {
					Interval interval = parser.parseInterval(item);
					// Densities are relative to the number of transactions: an item with frequency
					// 40 among 200 transactions gets 0.2, and the unit below gets the item set's
					// frequency over the same count.
					double intervalDensity = (double) item.getFrequency()
							/ fis.getNumberOfTransactions();
					interval.setDensity(intervalDensity);
					intervals.add(interval);
				} catch (ParseException e) {
					// An item that cannot be parsed as an interval stops the operator with a
					// UserError wrapping the ParseException.
					throw new UserError(this, e, 0);
				}
			}

			double unitDensity = (double) set.getFrequency()
					/ fis.getNumberOfTransactions();

			Unit unit = new Unit(intervals, unitDensity);
			Subspace subspace = unit.getSubspace();
			// Units are keyed by their subspace, so clusters are only searched among units that
			// share one subspace; units equal to one another collapse into one in the HashSet.
			if (!units.containsKey(subspace))
				units.put(subspace, new HashSet<Unit>());

			units.get(subspace).add(unit);
		}

		ClusterSearch search = new ClusterSearch();
		Collection<SubspaceCluster> subspaceCluster = new ArrayList<SubspaceCluster>();

		for (Subspace subspace : units.keySet()) {
			Set<Unit> u = units.get(subspace);
			subspaceCluster.addAll(search.find(u));
		}

		subspaceClusteringOutput.deliver(new SubspaceClustering(
				subspaceCluster));
	}
}
