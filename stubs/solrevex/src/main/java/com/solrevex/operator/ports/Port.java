// Stand-in for the SolreVex host core (not in this repository, served by no registry): a named port of an operator or of a subprocess.
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

public abstract class Port {

	private final Ports<? extends Port> ports;
	private final String name;
	protected IOObject data;
	protected MetaData metaData;

	protected Port(Ports<? extends Port> ports, String name) {
		this.ports = ports;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Ports<? extends Port> getPorts() {
		return ports;
	}

	public abstract boolean isConnected();

	@SuppressWarnings("unchecked")
	public <T extends IOObject> T getDataOrNull() {
		return (T) data;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void clear() {
		data = null;
	}

	@Override
	public String toString() {
		return name;
	}
}
