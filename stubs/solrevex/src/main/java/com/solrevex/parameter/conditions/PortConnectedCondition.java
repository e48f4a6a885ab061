// Stand-in for the SolreVex host core (not in this repository, served by no registry): met when a port is (or is not) connected.
package com.solrevex.parameter.conditions;

import java.util.function.Supplier;

import com.solrevex.operator.ports.Port;
import com.solrevex.parameter.ParameterHandler;

public class PortConnectedCondition extends ParameterCondition {

	private final Supplier<? extends Port> port;
	private final boolean connected;

	public PortConnectedCondition(ParameterHandler handler, Supplier<? extends Port> port, boolean becomeMandatory,
			boolean connected) {
		super(handler, null, becomeMandatory);
		this.port = port;
		this.connected = connected;
	}

	@Override
	public boolean isConditionFullfilled() {
		Port current = port.get();
		return current != null && current.isConnected() == connected;
	}
}
