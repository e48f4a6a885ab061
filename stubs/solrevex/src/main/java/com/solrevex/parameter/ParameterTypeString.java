// Stand-in for the SolreVex host core (not in this repository, served by no registry): a free-text parameter.
package com.solrevex.parameter;

/**
 * Text parameter whose constructors set key and description, then the optional flag, expert flag
 * or default.
 */
public class ParameterTypeString extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	public ParameterTypeString(String key, String description) {
		super(key, description);
	}

	public ParameterTypeString(String key, String description, boolean optional) {
		super(key, description);
		setOptional(optional);
	}

	public ParameterTypeString(String key, String description, boolean optional, boolean expert) {
		this(key, description, optional);
		setExpert(expert);
	}

	public ParameterTypeString(String key, String description, String defaultValue) {
		super(key, description);
		setDefaultValue(defaultValue);
	}

	public ParameterTypeString(String key, String description, String defaultValue, boolean expert) {
		this(key, description, defaultValue);
		setExpert(expert);
	}
}
