// Stand-in for the SolreVex host core (not in this repository, served by no registry): a date pattern (SimpleDateFormat) parameter.
package com.solrevex.parameter;

public class ParameterTypeDateFormat extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeDateFormat(String key, String description, boolean expert) {
		super(key, description, true, expert);
	}
}
