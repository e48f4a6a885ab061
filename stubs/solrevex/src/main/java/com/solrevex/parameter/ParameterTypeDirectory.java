// Stand-in for the SolreVex host core (not in this repository, served by no registry): a parameter naming a folder.
package com.solrevex.parameter;

public class ParameterTypeDirectory extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDirectory(String key, String description, String defaultValue) {
		super(key, description, defaultValue);
	}
}
