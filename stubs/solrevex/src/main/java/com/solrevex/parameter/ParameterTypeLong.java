// Stand-in for the SolreVex host core (not in this repository, served by no registry): a long integer parameter within a range.
package com.solrevex.parameter;

public class ParameterTypeLong extends ParameterTypeNumber {

	private static final long serialVersionUID = 1L;

	/** Without a default the parameter is mandatory. */
	public ParameterTypeLong(String key, String description, long min, long max) {
		super(key, description, min, max);
		setOptional(false);
	}

	public ParameterTypeLong(String key, String description, long min, long max, boolean optional) {
		this(key, description, min, max);
		setOptional(optional);
	}
}
