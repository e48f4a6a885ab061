// Stand-in for the SolreVex host core (not in this repository, served by no registry): gives the port a parameter condition looks at.
package com.solrevex.parameter;

import java.util.function.Supplier;

import com.solrevex.operator.ports.Port;

public interface PortProvider extends Supplier<Port> {

	Port getPort();

	@Override
	default Port get() {
		return getPort();
	}
}
