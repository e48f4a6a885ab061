// Stand-in for the SolreVex host core (not in this repository, served by no registry): a directory name parameter.
package com.solrevex.parameter;

public class ParameterTypeDirectory extends ParameterTypeFile {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDirectory(String key, String description, boolean optional) {
		super(key, description, null, optional);
	}

	public ParameterTypeDirectory(String key, String description, String defaultValue) {
		super(key, description, null, true);
		setDefaultValue(defaultValue);
	}
}
