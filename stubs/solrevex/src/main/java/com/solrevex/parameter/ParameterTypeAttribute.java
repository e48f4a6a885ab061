// Stand-in for the SolreVex host core (not in this repository, served by no registry): a parameter naming an attribute of the example set at an input port.
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;

public class ParameterTypeAttribute extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final transient InputPort inputPort;
	private int[] allowedValueTypes;

	public ParameterTypeAttribute(String key, String description, InputPort inputPort) {
		this(key, description, inputPort, false);
	}

	public ParameterTypeAttribute(String key, String description, InputPort inputPort, boolean optional) {
		super(key, description, optional);
		this.inputPort = inputPort;
	}

	/** With the value types the attribute may have (Ontology). */
	public ParameterTypeAttribute(String key, String description, InputPort inputPort, boolean optional, boolean expert,
			int... allowedValueTypes) {
		this(key, description, inputPort, optional);
		setExpert(expert);
		this.allowedValueTypes = allowedValueTypes;
	}

	public int[] getAllowedValueTypes() {
		return allowedValueTypes;
	}

	public int[] getValueTypes() {
		return allowedValueTypes;
	}

	public InputPort getInputPort() {
		return inputPort;
	}
}
