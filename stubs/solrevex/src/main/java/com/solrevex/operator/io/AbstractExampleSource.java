// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of operators that read an example set: createExampleSet() delivered on the port "output".
package com.solrevex.operator.io;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.ExampleSetMetaData;
import com.solrevex.operator.ports.metadata.MetaData;

public abstract class AbstractExampleSource extends Operator {

	private final OutputPort outputPort = getOutputPorts().createPort("output");

	public AbstractExampleSource(OperatorDescription description) {
		super(description);
		getTransformer().addRule(() -> {
			try {
				outputPort.deliverMD(getGeneratedMetaData());
			} catch (OperatorException e) {
				outputPort.deliverMD(new ExampleSetMetaData());
			}
		});
	}

	public abstract ExampleSet createExampleSet() throws OperatorException;

	/** The meta data of the set to come; without more knowledge, an example set with unknown attributes. */
	public MetaData getGeneratedMetaData() throws OperatorException {
		return new ExampleSetMetaData();
	}

	@Override
	public void doWork() throws OperatorException {
		outputPort.deliver(createExampleSet());
	}
}
