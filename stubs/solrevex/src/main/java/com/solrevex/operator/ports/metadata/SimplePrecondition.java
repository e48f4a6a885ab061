// Stand-in for the SolreVex host core (not in this repository, served by no registry): expects meta data of a class at a port; warns when a mandatory input is missing or of another class.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.LogService;

public class SimplePrecondition implements Precondition {

	private final InputPort inputPort;
	private final MetaData desiredMetaData;
	private final boolean mandatory;

	public SimplePrecondition(InputPort inputPort, MetaData desiredMetaData, boolean mandatory) {
		this.inputPort = inputPort;
		this.desiredMetaData = desiredMetaData;
		this.mandatory = mandatory;
	}

	@Override
	public void check(MetaData metaData) {
		if (metaData == null) {
			if (mandatory) {
				LogService.getRoot().warning("Input '" + inputPort.getName() + "' is missing.");
			}
		} else if (!desiredMetaData.getObjectClass().isAssignableFrom(metaData.getObjectClass())) {
			LogService.getRoot().warning("Input '" + inputPort.getName() + "' expects "
					+ desiredMetaData.getObjectClass().getSimpleName() + ", got " + metaData.getObjectClass().getSimpleName());
		}
	}
}
