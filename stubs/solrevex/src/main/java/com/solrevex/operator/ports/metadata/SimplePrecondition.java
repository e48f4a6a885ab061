// Stand-in for the SolreVex host core (not in this repository, served by no registry): a precondition that the meta data at a port is of the wanted kind.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.LogService;

public class SimplePrecondition implements Precondition {

	private final InputPort inputPort;
	private final MetaData desiredMetaData;

	public SimplePrecondition(InputPort inputPort, MetaData desiredMetaData) {
		this.inputPort = inputPort;
		this.desiredMetaData = desiredMetaData;
	}

	@Override
	public void check(MetaData metaData) {
		if (metaData != null && desiredMetaData != null
				&& !desiredMetaData.getObjectClass().isAssignableFrom(metaData.getObjectClass())) {
			LogService.getRoot().warning("Port '" + inputPort.getName() + "' expects "
					+ desiredMetaData.getObjectClass().getSimpleName());
		}
	}
}
