// Stand-in for the SolreVex host core (not in this repository, served by no registry): an operator that reads one object and delivers it at its port "output".
package com.solrevex.operator.io;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;

public abstract class AbstractReader<T extends IOObject> extends Operator {

	private final OutputPort outputPort = getOutputPorts().createPort("output");

	public AbstractReader(OperatorDescription description, Class<? extends IOObject> generatedClass) {
		super(description);
		getTransformer().addGenerationRule(outputPort, generatedClass);
	}

	public abstract T read() throws OperatorException;

	@Override
	public void doWork() throws OperatorException {
		outputPort.deliver(read());
	}
}
