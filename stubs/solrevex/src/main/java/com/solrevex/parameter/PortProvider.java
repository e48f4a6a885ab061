// Stand-in for the SolreVex host core (not in this repository, served by no registry): gives the port a parameter condition looks at.
package com.solrevex.parameter;

import com.solrevex.operator.ports.Port;

public interface PortProvider {

	Port getPort();
}
