// Stand-in for the SolreVex host core (not in this repository, served by no registry): the core operator apply_model: applies a model to an example set.
package com.solrevex.operator;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class ModelApplier extends Operator {

	private final InputPort modelInput = getInputPorts().createPort("model", Model.class);
	private final InputPort exampleSetInput = getInputPorts().createPort("unlabelled data", ExampleSet.class);
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("labelled data");
	private final OutputPort modelOutput = getOutputPorts().createPort("model");

	public ModelApplier(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
		getTransformer().addPassThroughRule(modelInput, modelOutput);
	}

	@Override
	public void doWork() throws OperatorException {
		Model model = modelInput.getData(Model.class);
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		exampleSetOutput.deliver(model.apply(exampleSet));
		modelOutput.deliver(model);
	}
}
