// Stand-in for the SolreVex host core (not in this repository, served by no registry): met when a port's connection state is the given one.
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.PortProvider;

public class PortConnectedCondition extends ParameterCondition {

	private final PortProvider portProvider;
	private final boolean portConnected;

	public PortConnectedCondition(ParameterHandler handler, PortProvider portProvider, boolean becomeMandatory,
			boolean portConnected) {
		super(handler, null, becomeMandatory);
		this.portProvider = portProvider;
		this.portConnected = portConnected;
	}

	@Override
	public boolean isConditionFullfilled() {
		return portProvider.getPort().isConnected() == portConnected;
	}
}
