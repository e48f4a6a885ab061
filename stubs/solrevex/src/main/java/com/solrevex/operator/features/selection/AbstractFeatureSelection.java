// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of operators that select attributes of an example set.
package com.solrevex.operator.features.selection;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public abstract class AbstractFeatureSelection extends Operator {

	private final InputPort exampleSetInput = getInputPorts().createPort("example set input", ExampleSet.class);
	private final OutputPort exampleSetOutput = getOutputPorts().createPort("example set output");

	public AbstractFeatureSelection(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(exampleSetInput, exampleSetOutput);
	}

	public abstract ExampleSet apply(ExampleSet exampleSet) throws OperatorException;

	/** The selection works on a copy, so the input's attributes stay. */
	@Override
	public void doWork() throws OperatorException {
		exampleSetOutput.deliver(apply((ExampleSet) exampleSetInput.getData(ExampleSet.class).copy()));
	}
}
