// Stand-in for the SolreVex host core (not in this repository, served by no registry): the ordered ports of one side of an operator or subprocess.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.Operator;

public abstract class Ports<T extends Port> {

	private final Operator owner;
	private final ExecutionUnit unit;
	private final List<T> ports = new ArrayList<>();
	final List<PortPairExtender> extenders = new ArrayList<>();
	final List<InputPortExtender> inputExtenders = new ArrayList<>();

	protected Ports(Operator owner, ExecutionUnit unit) {
		this.owner = owner;
		this.unit = unit;
	}

	/** The operator these ports belong to; for a subprocess's inner ports, the enclosing chain. */
	public Operator getOwner() {
		return owner;
	}

	/** The subprocess whose inner ports these are, or null for an operator's own ports. */
	public ExecutionUnit getExecutionUnit() {
		return unit;
	}

	protected T addPort(T port) {
		ports.add(port);
		return port;
	}

	public List<T> getAllPorts() {
		return ports;
	}

	public int getNumberOfPorts() {
		return ports.size();
	}

	public T getPortByIndex(int index) {
		return ports.get(index);
	}

	/** The port of that name; a port extender of these ports creates it when the name is one of its own. */
	public T getPortByName(String name) {
		for (T port : ports) {
			if (port.getName().equals(name)) {
				return port;
			}
		}
		for (PortPairExtender extender : extenders) {
			if (extender.ensurePortFor(name)) {
				return getPortByName(name);
			}
		}
		for (InputPortExtender extender : inputExtenders) {
			if (extender.ensurePortFor(name)) {
				return getPortByName(name);
			}
		}
		return null;
	}

	/** n for a port name "prefix n" with n at least 1, else -1. */
	static int extensionNumber(String prefix, String portName) {
		if (!portName.startsWith(prefix + " ")) {
			return -1;
		}
		try {
			int number = Integer.parseInt(portName.substring(prefix.length() + 1));
			return number >= 1 ? number : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public abstract T createPort(String name);

	public T getOrCreatePort(String name) {
		T port = getPortByName(name);
		return port != null ? port : createPort(name);
	}
}
