/*
 * Filters minimal descriptions by how far the share of a chosen label lies from an expected share.
 * For each input collection, doWork keeps only the descriptions whose percentage falls outside the
 * band expected ± epsilon and wraps the survivors in a new collection with the original dimension.
 * Collections with no survivors are dropped entirely. The filtered result goes to the "pruned"
 * port and the unchanged input goes to the "original" port, whose metadata the constructor ties to
 * the input.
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
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.subspace.MinimalDescription;
import com.solrevex.subspace.MinimalDescriptionCollection;

import java.util.ArrayList;
import java.util.List;

public class PruneLabelDistribution extends Operator {
	
	/**
	 * Keys by which getParameterTypes registers the three parameters and doWork reads them back.
	 */
	private static final String PARAMETER_LABEL = "label";
	private static final String PARAMETER_PERCENTAGE = "expected_percentage";
	private static final String PARAMETER_EPSILON = "epsilon";
	
	/**
	 * Declared with the raw IOObjectCollection type; doWork reads it as a collection of
	 * MinimalDescriptionCollection.
	 */
	private InputPort minimalDescription = getInputPorts().createPort("minimal description", IOObjectCollection.class);
	private OutputPort prunedMinimalDescription = getOutputPorts().createPort("pruned");
	private OutputPort passthroughPort = getOutputPorts().createPassThroughPort("original");

	public PruneLabelDistribution(OperatorDescription description) {
		super(description);
		
		getTransformer().addPassThroughRule(minimalDescription, passthroughPort);
	}

	@Override
	public void doWork() throws OperatorException {
		IOObjectCollection<MinimalDescriptionCollection> input = minimalDescription.getData();
		String label = getParameter(PARAMETER_LABEL);
		double expected = getParameterAsDouble(PARAMETER_PERCENTAGE);
		double epsilon = getParameterAsDouble(PARAMETER_EPSILON);
		IOObjectCollection<MinimalDescriptionCollection> result = new IOObjectCollection<MinimalDescriptionCollection>();
		
		for (MinimalDescriptionCollection collection : input.getObjects()) {
			List<MinimalDescription> notPruned = new ArrayList<MinimalDescription>();
			for (MinimalDescription description : collection.getObjects()) {
				// The share is computed by the description for the label name taken verbatim from
				// the parameter.
				double percentage = description.getPercentage(label);
				
				// Descriptions near the expected share are pruned, and only clear deviations
				// survive; with the defaults 0.33 and 0.2, a share of 0.6 is kept while 0.4 is
				// pruned.
				if (percentage < (expected - epsilon) || percentage > (expected + epsilon)) {
					notPruned.add(description);
				}
			}
			
			// Dropping empty groups means the result can hold fewer collections than the input, so
			// positions do not line up with the original.
			if (!notPruned.isEmpty()) {
				result.add(new MinimalDescriptionCollection(notPruned, collection.getDimension()));
			}
		}
		
		prunedMinimalDescription.deliver(result);
		// The original is delivered as read, so both outputs refer to the same description
		// objects.
		passthroughPort.deliver(input);
	}
	
	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		
		types.add(new ParameterTypeString(PARAMETER_LABEL, "The label which distribution will be observed"));
		// Percentages are fractions between 0 and 1, so the expected value and epsilon are bounded
		// to that range.
		types.add(new ParameterTypeDouble(PARAMETER_PERCENTAGE, "The percentage which is expected for the given label", 0, 1, 0.33));
		types.add(new ParameterTypeDouble(PARAMETER_EPSILON, "The epsilon in which the percentage can differ from the expected value.", 0, 1, 0.2));
		
		return types;
	}

}
