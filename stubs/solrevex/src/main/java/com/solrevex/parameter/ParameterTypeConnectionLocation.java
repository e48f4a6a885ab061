// Stand-in for the SolreVex host core (not in this repository, served by no registry): a parameter naming the repository location of a connection of the given types.
package com.solrevex.parameter;

public class ParameterTypeConnectionLocation extends ParameterTypeRepositoryLocation {

	private static final long serialVersionUID = 1L;

	private final String[] connectionTypes;

	public ParameterTypeConnectionLocation(String key, String description, String[] connectionTypes) {
		super(key, description, true, false, true);
		this.connectionTypes = connectionTypes;
	}

	public String[] getConnectionTypes() {
		return connectionTypes;
	}
}
