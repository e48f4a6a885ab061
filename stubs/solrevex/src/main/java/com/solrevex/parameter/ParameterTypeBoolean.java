// Stand-in for the SolreVex host core (not in this repository, served by no registry): a true/false parameter.
package com.solrevex.parameter;

public class ParameterTypeBoolean extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public ParameterTypeBoolean(String key, String description, boolean defaultValue) {
		super(key, description);
		setDefaultValue(defaultValue);
	}

	public ParameterTypeBoolean(String key, String description, boolean defaultValue, boolean expert) {
		this(key, description, defaultValue);
		setExpert(expert);
	}
}
