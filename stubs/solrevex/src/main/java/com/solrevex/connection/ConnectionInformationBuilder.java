// Stand-in for the SolreVex host core (not in this repository, served by no registry): builds a connection from its configuration.
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;

public class ConnectionInformationBuilder {

	private final ConnectionConfiguration configuration;

	public ConnectionInformationBuilder(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	public ConnectionInformation build() {
		ConnectionConfiguration built = configuration;
		return new ConnectionInformation() {

			@Override
			public ConnectionConfiguration getConfiguration() {
				return built;
			}

			@Override
			public String toString() {
				return "Connection '" + built.getName() + "' (" + built.getType() + ")";
			}
		};
	}
}
