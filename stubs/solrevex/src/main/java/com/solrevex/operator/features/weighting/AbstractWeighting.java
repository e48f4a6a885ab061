// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of weighting operators: computes weights from an example set,
// then normalizes and sorts them as the parameters say.
package com.solrevex.operator.features.weighting;

import java.util.List;

import com.solrevex.example.AttributeWeights;
import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.operator.ports.metadata.PassThroughRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;

public abstract class AbstractWeighting extends Operator {

	public static final String PARAMETER_NORMALIZE_WEIGHTS = "normalize_weights";
	public static final String PARAMETER_SORT_WEIGHTS = "sort_weights";

	private final InputPort exampleSetInput = getInputPorts().createPort("example set", ExampleSet.class);
	private final OutputPort weightsOutput = getOutputPorts().createPort("weights");
	private final OutputPort exampleSetOutput = getOutputPorts().createPassThroughPort("example set");

	public AbstractWeighting(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new GenerateNewMDRule(weightsOutput, AttributeWeights.class));
		getTransformer().addRule(new PassThroughRule(exampleSetInput, exampleSetOutput, false));
	}

	public abstract AttributeWeights calculateWeights(ExampleSet exampleSet) throws OperatorException;

	public InputPort getExampleSetInputPort() {
		return exampleSetInput;
	}

	/** The flags are read after the calculation, which may set them. */
	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		AttributeWeights weights = calculateWeights(exampleSet);
		if (getParameterAsBoolean(PARAMETER_NORMALIZE_WEIGHTS)) {
			weights.normalize();
		}
		if (getParameterAsBoolean(PARAMETER_SORT_WEIGHTS)) {
			weights.sort();
		}
		weightsOutput.deliver(weights);
		exampleSetOutput.deliver(exampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeBoolean(PARAMETER_NORMALIZE_WEIGHTS, "Scale the weights to [0, 1].", true));
		types.add(new ParameterTypeBoolean(PARAMETER_SORT_WEIGHTS, "Order the weights by decreasing weight.", true));
		return types;
	}
}
