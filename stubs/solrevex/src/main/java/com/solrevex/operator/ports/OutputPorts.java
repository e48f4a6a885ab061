// Stand-in for the SolreVex host core (not in this repository, served by no registry): the output ports of an operator, or the inner sources of a subprocess.
package com.solrevex.operator.ports;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;

public class OutputPorts extends Ports<OutputPort> {

	public OutputPorts(Operator owner) {
		super(owner, null);
	}

	public OutputPorts(Operator owner, ExecutionUnit unit) {
		super(owner, unit);
	}

	@Override
	public OutputPort createPort(String name) {
		return addPort(new OutputPort(this, name));
	}

	/** A port meant to hand on an input unchanged; the operator delivers to it like any other. */
	public OutputPort createPassThroughPort(String name) {
		return createPort(name);
	}
}
