// Stand-in for the SolreVex host core (not in this repository, served by no registry): an operator that names the database connection it uses.
package com.solrevex.tools.jdbc.connection;

public interface ConnectionProvider {

	ConnectionEntry getConnectionEntry();
}
