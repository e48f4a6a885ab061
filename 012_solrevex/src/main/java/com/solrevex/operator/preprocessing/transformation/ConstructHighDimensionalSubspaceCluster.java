/*
 * Merges one-dimensional subspace-cluster descriptions into a single description whose one region
 * spans all their intervals. doWork collects intervals from groups of dimension at most one and
 * builds one region and one description from them. It wraps that description in a new group whose
 * dimension is the region's attribute count, and passes the input through unchanged on a second
 * port.
 */
package com.solrevex.operator.preprocessing.transformation;

import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.subspace.Interval;
import com.solrevex.subspace.MinimalDescription;
import com.solrevex.subspace.MinimalDescriptionCollection;
import com.solrevex.subspace.Region;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConstructHighDimensionalSubspaceCluster extends Operator {

	private InputPort minimalDescriptionInput = getInputPorts().createPort(
			"minimal descriptions", IOObjectCollection.class);

	private OutputPort passthrough = getOutputPorts().createPassThroughPort(
			"minimal descriptions");

	private OutputPort minimalDescriptionOutput = getOutputPorts()
			.createPort("high dimensional");

	public ConstructHighDimensionalSubspaceCluster(
			OperatorDescription description) {
		super(description);

		getTransformer().addGenerationRule(minimalDescriptionOutput,
				IOObjectCollection.class);
		getTransformer().addPassThroughRule(minimalDescriptionInput,
				passthrough);
	}

	@Override
	public void doWork() throws OperatorException {
		@SuppressWarnings("unchecked")
		IOObjectCollection<MinimalDescriptionCollection> input = (IOObjectCollection<MinimalDescriptionCollection>) minimalDescriptionInput
				.getData();

		// Uses a set, so intervals equal to one another are merged before the region is built.
		Set<Interval> intervals = new HashSet<Interval>();

		for (MinimalDescriptionCollection descriptions : input.getObjects()) {
			if (descriptions.getDimension() > 1)
				continue;

			for (MinimalDescription description : descriptions.getObjects()) {
				// Only descriptions made of exactly one region are used. Other descriptions are
				// skipped silently, while a region with several intervals is skipped with a
				// warning on standard error.
				if (description.getRegions().size() != 1)
					continue;

				Region region = description.getRegions().iterator().next();
				if (region.getIntervals().size() > 1) {
					System.err
							.println("Warning ... region with more than one interval... skipping");
					continue;
				}

				Interval interval = region.getIntervals().iterator().next();
				intervals.add(interval);
			}
		}

		Region region = new Region(intervals);
		MinimalDescription singleDescription = new MinimalDescription(region);

		List<MinimalDescription> singleDescriptionList = new ArrayList<MinimalDescription>();
		singleDescriptionList.add(singleDescription);

		IOObjectCollection<IOObjectCollection<MinimalDescription>> result = new IOObjectCollection<IOObjectCollection<MinimalDescription>>();
		// The group's dimension is the size of the merged region's getAttributes(), not the
		// dimension of any input group.
		result.add(new MinimalDescriptionCollection(singleDescriptionList,
				region.getAttributes().size()));

		minimalDescriptionOutput.deliver(result);
		passthrough.deliver(input);
	}
}
