// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of operators that turn an example set into another.
package com.solrevex.operator.preprocessing.transformation;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public abstract class ExampleSetTransformationOperator extends Operator {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input", ExampleSet.class);
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	public ExampleSetTransformationOperator(OperatorDescription description) {
		super(description);
		getTransformer().addGenerationRule(exampleSetOutput, ExampleSet.class);
	}

	public abstract ExampleSet apply(ExampleSet exampleSet) throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		exampleSetOutput.deliver(apply(exampleSetInput.getData(ExampleSet.class)));
	}
}
