// Stand-in for the SolreVex host core (not in this repository, served by no registry): a stored connection: its configuration.
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;

public interface ConnectionInformation {

	ConnectionConfiguration getConfiguration();
}
