// Stand-in for the SolreVex host core (not in this repository, served by no registry): pairs of ports "name 1", "name 2" ... on two sides, made as the process
// connects them, plus one free pair.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MDTransformationRule;

public class PortPairExtender {

	private final String name;
	private final InputPorts inPorts;
	private final OutputPorts outPorts;
	private final List<InputPort> inputs = new ArrayList<>();
	private final List<OutputPort> outputs = new ArrayList<>();

	public PortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts) {
		this.name = name;
		this.inPorts = inPorts;
		this.outPorts = outPorts;
		inPorts.extenders.add(this);
		outPorts.extenders.add(this);
	}

	/** metaData: what the pairs hand on (meta data is passed through as it comes in this stand-in). */
	public PortPairExtender(String name, InputPorts inPorts, OutputPorts outPorts, com.solrevex.operator.ports.metadata.MetaData metaData) {
		this(name, inPorts, outPorts);
	}

	public void start() {
		addPair();
	}

	private void addPair() {
		int number = inputs.size() + 1;
		inputs.add(inPorts.createPort(name + " " + number));
		outputs.add(outPorts.createPort(name + " " + number));
	}

	/** Makes pairs up to the number in the name, where the name is this extender's. */
	boolean ensurePortFor(String portName) {
		int number = Ports.extensionNumber(name, portName);
		if (number <= inputs.size()) {
			return false;
		}
		while (inputs.size() < number) {
			addPair();
		}
		return true;
	}

	public List<InputPort> getInputPorts() {
		return inputs;
	}

	public List<OutputPort> getOutputPorts() {
		return outputs;
	}

	/** The data on the connected input ports, in port order. */
	public List<IOObject> getData() {
		List<IOObject> result = new ArrayList<>();
		for (InputPort input : inputs) {
			if (input.getDataOrNull() != null) {
				result.add(input.getDataOrNull());
			}
		}
		return result;
	}

	public void passDataThrough() {
		for (int i = 0; i < inputs.size(); i++) {
			outputs.get(i).deliver(inputs.get(i).getDataOrNull());
		}
	}

	public MDTransformationRule makePassThroughRule() {
		return () -> {
			for (int i = 0; i < inputs.size(); i++) {
				outputs.get(i).deliverMD(inputs.get(i).getMetaData());
			}
		};
	}
}
