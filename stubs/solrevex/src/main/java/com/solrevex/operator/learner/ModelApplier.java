// Stand-in for the SolreVex host core (not in this repository, served by no registry): the core operator "apply_model": applies the model on port "model"
// to the set on port "unlabelled data" and gives it on "labelled data" (the model also goes on to "model").
package com.solrevex.operator.learner;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Model;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public class ModelApplier extends Operator {

	private final InputPort modelInput = getInputPorts().createPort("model");
	private final InputPort exampleSetInput = getInputPorts().createPort("unlabelled data");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("labelled data");
	private final OutputPort modelOutput = getOutputPorts().createPort("model");

	public ModelApplier(OperatorDescription description) {
		super(description);
	}

	@Override
	public void doWork() throws OperatorException {
		Model model = modelInput.getData(Model.class);
		ExampleSet exampleSet = exampleSetInput.getData(ExampleSet.class);
		exampleSetOutput.deliver(model.apply(exampleSet));
		modelOutput.deliver(model);
	}
}
