// Stand-in for the SolreVex host core (not in this repository, served by no registry): applies a prediction model to an example set. Ports "model", "unlabelled data" -> "labelled data", "model".
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.learner.PredictionModel;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class ModelApplier extends Operator {

	private final InputPort modelInput = getInputPorts().createPort("model", Model.class);
	private final InputPort dataInput = getInputPorts().createPort("unlabelled data", ExampleSet.class);
	private final OutputPort dataOutput = getOutputPorts().createPort("labelled data");
	private final OutputPort modelOutput = getOutputPorts().createPort("model");

	public ModelApplier(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(dataInput, dataOutput);
		getTransformer().addPassThroughRule(modelInput, modelOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		PredictionModel model = modelInput.getData(PredictionModel.class);
		dataOutput.deliver(model.apply((ExampleSet) dataInput.getData(ExampleSet.class).clone()));
		modelOutput.deliver(model);
	}
}
