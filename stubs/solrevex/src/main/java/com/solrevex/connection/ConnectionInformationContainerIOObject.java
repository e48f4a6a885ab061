// Stand-in for the SolreVex host core (not in this repository, served by no registry): a connection handed on between operators.
package com.solrevex.connection;

import com.solrevex.operator.ResultObjectAdapter;

public class ConnectionInformationContainerIOObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final transient ConnectionInformation connection;

	public ConnectionInformationContainerIOObject(ConnectionInformation connection) {
		this.connection = connection;
	}

	public ConnectionInformation getConnectionInformation() {
		return connection;
	}

	@Override
	public String toString() {
		return String.valueOf(connection);
	}
}
