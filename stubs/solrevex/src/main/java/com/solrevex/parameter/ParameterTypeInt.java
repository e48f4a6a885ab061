// Stand-in for the SolreVex host core (not in this repository, served by no registry): an integer parameter within a range.
package com.solrevex.parameter;

public class ParameterTypeInt extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	/** Without a default the parameter is mandatory. */
	public ParameterTypeInt(String key, String description, int min, int max) {
		super(key, description, min, max);
		setOptional(false);
	}

	public ParameterTypeInt(String key, String description, int min, int max, boolean optional) {
		this(key, description, min, max);
		setOptional(optional);
	}

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue) {
		this(key, description, min, max);
		setDefaultValue(defaultValue);
	}

	public ParameterTypeInt(String key, String description, int min, int max, int defaultValue, boolean expert) {
		this(key, description, min, max, defaultValue);
		setExpert(expert);
	}
}
