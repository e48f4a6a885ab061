// Stand-in for the SolreVex host core (not in this repository, served by no registry): an output port: hands what it is given on to its connected input port.
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

public class OutputPort extends Port {

	private InputPort destination;

	OutputPort(Ports<? extends Port> ports, String name) {
		super(ports, name);
	}

	public void connectTo(InputPort inputPort) {
		if (inputPort.source != null) {
			inputPort.source.destination = null;
		}
		this.destination = inputPort;
		inputPort.source = this;
	}

	public void disconnect() {
		if (destination != null) {
			destination.source = null;
			destination = null;
		}
	}

	public InputPort getDestination() {
		return destination;
	}

	@Override
	public boolean isConnected() {
		return destination != null;
	}

	public void deliver(IOObject object) {
		this.data = object;
		if (destination != null) {
			destination.receive(object);
		}
	}

	/** The object delivered last, read back as the given class. */
	public <T extends IOObject> T getData(Class<T> desiredClass) {
		return desiredClass.cast(data);
	}

	public void deliverMD(MetaData metaData) {
		this.metaData = metaData;
		if (destination != null) {
			destination.receiveMD(metaData);
		}
	}
}
