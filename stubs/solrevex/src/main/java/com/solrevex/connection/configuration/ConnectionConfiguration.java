// Stand-in for the SolreVex host core (not in this repository, served by no registry): the name, type and grouped values of a connection.
package com.solrevex.connection.configuration;

import java.util.List;
import java.util.Map;

public interface ConnectionConfiguration {

	String getName();

	String getType();

	/** The value of key "group.name", or null. */
	ConfigurationParameter getParameter(String fullKey);

	/** The groups and their values, in the order added. */
	Map<String, List<ConfigurationParameter>> getKeyMap();
}
