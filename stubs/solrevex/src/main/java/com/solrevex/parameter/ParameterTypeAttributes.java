// Stand-in for the SolreVex host core (not in this repository, served by no registry): a parameter naming several attributes of the example set at an input port, separated by "|".
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;

public class ParameterTypeAttributes extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient InputPort inPort;
	private final int[] allowedValueTypes;

	public ParameterTypeAttributes(String key, String description, InputPort inPort, int... allowedValueTypes) {
		super(key, description);
		this.inPort = inPort;
		this.allowedValueTypes = allowedValueTypes;
	}

	public InputPort getInputPort() {
		return inPort;
	}

	public int[] getAllowedValueTypes() {
		return allowedValueTypes;
	}
}
