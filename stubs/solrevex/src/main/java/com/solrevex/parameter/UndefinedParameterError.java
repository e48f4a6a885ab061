// Stand-in for the SolreVex host core (not in this repository, served by no registry): the error for a parameter that is needed and has no value.
package com.solrevex.parameter;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

public class UndefinedParameterError extends UserError {

	private static final long serialVersionUID = 1L;

	private final String key;

	public UndefinedParameterError(String key, Operator operator) {
		super(operator, 205, key, "");
		this.key = key;
	}

	public UndefinedParameterError(String key, Operator operator, String detail) {
		super(operator, 205, key, " correctly: " + detail);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
