// Stand-in for the SolreVex host core (not in this repository, served by no registry): one step in the history of a data object: the operator and port it passed.
package com.solrevex.operator.ports;

import java.io.Serializable;

public class ProcessingStep implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String operatorName;
	private final String portName;

	public ProcessingStep(String operatorName, String portName) {
		this.operatorName = operatorName;
		this.portName = portName;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public String getPortName() {
		return portName;
	}

	@Override
	public String toString() {
		return operatorName + "." + portName;
	}
}
