// Stand-in for the SolreVex host core (not in this repository, served by no registry): collects the objects at its ports "input 1", "input 2" ... into one collection at "collection".
package com.solrevex.operator.tools;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.PortPairExtender;

public class CollectOperator extends Operator {

	private final PortPairExtender inputs = new PortPairExtender("input", getInputPorts(), new com.solrevex.operator.ports.OutputPorts(this));
	private final OutputPort collection = getOutputPorts().createPort("collection");

	public CollectOperator(OperatorDescription description) {
		super(description);
		inputs.start();
		getTransformer().addGenerationRule(collection, IOObjectCollection.class);
	}

	@Override
	public void doWork() throws OperatorException {
		collection.deliver(new IOObjectCollection<IOObject>(inputs.getData()));
	}
}
