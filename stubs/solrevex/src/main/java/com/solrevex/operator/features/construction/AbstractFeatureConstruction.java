// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of operators that build new features of an example set
// in apply(ExampleSet); the set comes in on "example set input" and goes out on "example set output".
package com.solrevex.operator.features.construction;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public abstract class AbstractFeatureConstruction extends Operator {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input");
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	public AbstractFeatureConstruction(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	public abstract ExampleSet apply(ExampleSet exampleSet) throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		ExampleSet exampleSet = exampleSetInput.getData();
		exampleSetOutput.deliver(apply(exampleSet));
	}
}
