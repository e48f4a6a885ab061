// Stand-in for the SolreVex host core (not in this repository, served by no registry): the input should be of a class; without data that is a problem only when
// the input is mandatory. Problems are warned about, as the studio shows them before the run.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.tools.LogService;

public class SimplePrecondition implements Precondition {

	private final InputPort port;
	private final MetaData expected;
	private final boolean mandatory;

	/** A mandatory input. */
	public SimplePrecondition(InputPort port, MetaData expected) {
		this(port, expected, true);
	}

	public SimplePrecondition(InputPort port, MetaData expected, boolean mandatory) {
		this.port = port;
		this.expected = expected;
		this.mandatory = mandatory;
	}

	@Override
	public void check(MetaData metaData) {
		if (metaData == null) {
			if (mandatory) {
				LogService.getRoot().warning("Port '" + port.getName() + "' needs " + expected + ".");
			}
		} else if (!expected.getObjectClass().isAssignableFrom(metaData.getObjectClass())) {
			LogService.getRoot().warning("Port '" + port.getName() + "' expects " + expected + " but gets " + metaData + ".");
		}
	}
}
