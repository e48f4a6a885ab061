// Stand-in for the SolreVex host core (not in this repository, served by no registry): warns when a port's meta data is missing or not of the expected class.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.LogService;

public class SimplePrecondition implements Precondition {

	private final InputPort port;
	private final MetaData expected;

	public SimplePrecondition(InputPort port, MetaData expected) {
		this.port = port;
		this.expected = expected;
	}

	@Override
	public void check(MetaData metaData) {
		if (metaData == null) {
			LogService.getRoot().warning("Port '" + port.getName() + "' expects " + expected + " but gets nothing.");
		} else if (!expected.getObjectClass().isAssignableFrom(metaData.getObjectClass())) {
			LogService.getRoot().warning("Port '" + port.getName() + "' expects " + expected + " but gets " + metaData + ".");
		}
	}
}
