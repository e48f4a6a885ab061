// Stand-in for the SolreVex host core (not in this repository, served by no registry): a secret text parameter.
package com.solrevex.parameter;

public class ParameterTypePassword extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypePassword(String key, String description) {
		super(key, description);
	}
}
