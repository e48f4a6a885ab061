// Stand-in for the SolreVex host core (not in this repository, served by no registry): the core operator k_nn, a k-nearest-neighbour learner, here only to feed the learners and evaluation subprocesses
// of the parts' chains.
package com.solrevex.operator.learner.lazy;

import java.util.List;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.GenerateNewMDRule;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeInt;

public class KNNLearner extends Operator {

	public static final String PARAMETER_K = "k";

	private final InputPort trainingSetInput = getInputPorts().createPort("training set", ExampleSet.class);
	private final OutputPort modelOutput = getOutputPorts().createPort("model");
	private final OutputPort exampleSetOutput = getOutputPorts().createPassThroughPort("exampleSet");

	public KNNLearner(OperatorDescription description) {
		super(description);
		getTransformer().addRule(new GenerateNewMDRule(modelOutput, KNNModel.class));
		getTransformer().addPassThroughRule(trainingSetInput, exampleSetOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = trainingSetInput.getData(ExampleSet.class);
		if (exampleSet.getAttributes().getLabel() == null || !exampleSet.getAttributes().getLabel().isNominal()) {
			throw new UserError(this, 105, "a nominal label is needed");
		}
		modelOutput.deliver(new KNNModel(exampleSet, getParameterAsInt(PARAMETER_K)));
		exampleSetOutput.deliver(exampleSet);
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeInt(PARAMETER_K, "The number of neighbours that vote.", 1, Integer.MAX_VALUE, 1));
		return types;
	}
}
