// Stand-in for the SolreVex host core (not in this repository, served by no registry): input ports "name 1", "name 2" ... made as the process connects them.
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.SimplePrecondition;

public class InputPortExtender {

	private final String name;
	private final InputPorts ports;
	private final MetaData desiredMetaData;
	private final boolean firstMandatory;
	private final List<InputPort> managedPorts = new ArrayList<>();

	public InputPortExtender(String name, InputPorts ports) {
		this(name, ports, null, false);
	}

	public InputPortExtender(String name, InputPorts ports, MetaData desiredMetaData, boolean firstMandatory) {
		this.name = name;
		this.ports = ports;
		this.desiredMetaData = desiredMetaData;
		this.firstMandatory = firstMandatory;
		ports.inputExtenders.add(this);
	}

	public void start() {
		if (managedPorts.isEmpty()) {
			addPort();
		}
	}

	private void addPort() {
		InputPort port = ports.createPort(name + " " + (managedPorts.size() + 1));
		if (desiredMetaData != null) {
			port.addPrecondition(new SimplePrecondition(port, desiredMetaData, firstMandatory && managedPorts.isEmpty()));
		}
		managedPorts.add(port);
	}

	boolean ensurePortFor(String portName) {
		int number = Ports.extensionNumber(name, portName);
		if (number <= managedPorts.size()) {
			return false;
		}
		while (managedPorts.size() < number) {
			addPort();
		}
		return true;
	}

	public List<InputPort> getManagedPorts() {
		return managedPorts;
	}

	/**
	 * The data of the ports that received some, in port order; with unfold, the elements of a collection
	 * are taken one by one. Data of another class is a user error (156).
	 */
	public <T extends IOObject> List<T> getData(Class<T> desiredClass, boolean unfold) throws UserError {
		List<T> result = new ArrayList<>();
		for (InputPort port : managedPorts) {
			IOObject data = port.getDataOrNull();
			if (data == null) {
				continue;
			}
			if (unfold && data instanceof IOObjectCollection) {
				for (IOObject element : ((IOObjectCollection<?>) data).getObjects()) {
					result.add(cast(port, element, desiredClass));
				}
			} else {
				result.add(cast(port, data, desiredClass));
			}
		}
		return result;
	}

	private <T extends IOObject> T cast(InputPort port, IOObject data, Class<T> desiredClass) throws UserError {
		if (!desiredClass.isInstance(data)) {
			throw new UserError(ports.getOwner(), 156, port.getName(), desiredClass.getSimpleName(),
					data.getClass().getSimpleName());
		}
		return desiredClass.cast(data);
	}
}
