// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of operators that write an example set: write() gets the set from "input", its result goes to "through".
package com.solrevex.operator.io;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;

public abstract class AbstractExampleSetWriter extends Operator {

	private final InputPort inputPort = getInputPorts().createPort("input", ExampleSet.class);
	private final OutputPort throughPort = getOutputPorts().createPort("through");

	public AbstractExampleSetWriter(OperatorDescription description) {
		super(description);
		getTransformer().addPassThroughRule(inputPort, throughPort);
	}

	public abstract ExampleSet write(ExampleSet exampleSet) throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		throughPort.deliver(write(inputPort.getData(ExampleSet.class)));
	}
}
