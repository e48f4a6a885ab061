// Stand-in for the SolreVex host core (not in this repository, served by no registry): the input ports of an operator, or the inner sinks of a subprocess.
package com.solrevex.operator.ports;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ports.metadata.MetaData;

public class InputPorts extends Ports<InputPort> {

	public InputPorts(Operator owner) {
		super(owner, null);
	}

	public InputPorts(Operator owner, ExecutionUnit unit) {
		super(owner, unit);
	}

	@Override
	public InputPort createPort(String name) {
		return addPort(new InputPort(this, name, null));
	}

	/** A port that expects data of the meta data's class. */
	public InputPort createPort(String name, MetaData expected) {
		return addPort(new InputPort(this, name, expected.getObjectClass()));
	}

	/** A port that may stay unconnected (optional) or must be connected. */
	public InputPort createPort(String name, boolean optional) {
		return addPort(new InputPort(this, name, null));
	}

	public InputPort createPort(String name, Class<? extends IOObject> expectedClass) {
		return addPort(new InputPort(this, name, expectedClass));
	}
}
