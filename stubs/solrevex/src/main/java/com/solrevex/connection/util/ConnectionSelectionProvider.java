// Stand-in for the SolreVex host core (not in this repository, served by no registry): an operator that takes a connection through a selector.
package com.solrevex.connection.util;

public interface ConnectionSelectionProvider {

	ConnectionInformationSelector getConnectionSelector();

	void setConnectionSelector(ConnectionInformationSelector selector);
}
