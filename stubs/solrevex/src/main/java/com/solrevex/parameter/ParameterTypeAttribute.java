// Stand-in for the SolreVex host core (not in this repository, served by no registry): the name of an attribute of the example set at an input port.
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;

public class ParameterTypeAttribute extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient InputPort inPort;
	private final int[] valueTypes;

	public ParameterTypeAttribute(String key, String description, InputPort inPort, boolean optional, boolean expert,
			int... valueTypes) {
		super(key, description, optional, expert);
		this.inPort = inPort;
		this.valueTypes = valueTypes;
	}

	public InputPort getInputPort() {
		return inPort;
	}

	public int[] getValueTypes() {
		return valueTypes;
	}
}
