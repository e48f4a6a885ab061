// Stand-in for the SolreVex host core (not in this repository, served by no registry): values of one parameter to try.
package com.solrevex.parameter.value;

import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;

public abstract class ParameterValues {

	private final Operator operator;
	private final ParameterType type;

	public ParameterValues(Operator operator, ParameterType type) {
		this.operator = operator;
		this.type = type;
	}

	public Operator getOperator() {
		return operator;
	}

	public ParameterType getParameterType() {
		return type;
	}

	public abstract String[] getValuesArray();
}
