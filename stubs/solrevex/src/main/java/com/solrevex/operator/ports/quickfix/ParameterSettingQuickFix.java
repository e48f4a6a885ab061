// Stand-in for the SolreVex host core (not in this repository, served by no registry): the fix "set this parameter".
package com.solrevex.operator.ports.quickfix;

import com.solrevex.operator.Operator;

public class ParameterSettingQuickFix implements QuickFix {

	private final Operator operator;
	private final String parameterKey;

	public ParameterSettingQuickFix(Operator operator, String parameterKey) {
		this.operator = operator;
		this.parameterKey = parameterKey;
	}

	public String getParameterKey() {
		return parameterKey;
	}

	@Override
	public String toString() {
		return "Set parameter '" + parameterKey + "' of " + operator.getName();
	}
}
