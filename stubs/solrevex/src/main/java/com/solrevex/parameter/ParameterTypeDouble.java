// Stand-in for the SolreVex host core (not in this repository, served by no registry): a real-valued parameter within a range.
package com.solrevex.parameter;

public class ParameterTypeDouble extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	/** Without a default the parameter is mandatory. */
	public ParameterTypeDouble(String key, String description, double min, double max) {
		super(key, description, min, max);
		setOptional(false);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, boolean optional) {
		this(key, description, min, max);
		setOptional(optional);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, double defaultValue) {
		this(key, description, min, max);
		setDefaultValue(defaultValue);
	}

	public ParameterTypeDouble(String key, String description, double min, double max, double defaultValue,
			boolean expert) {
		this(key, description, min, max, defaultValue);
		setExpert(expert);
	}
}
