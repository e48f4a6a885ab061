// Stand-in for the SolreVex host core (not in this repository, served by no registry): a string parameter holding a regular expression.
package com.solrevex.parameter;

public class ParameterTypeRegexp extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeRegexp(String key, String description, String defaultValue) {
		super(key, description, defaultValue);
	}
}
