// Stand-in for the SolreVex host core (not in this repository, served by no registry): a precondition that holds only while a parameter has a value.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.UndefinedParameterError;

public class ParameterConditionedPrecondition implements Precondition {

	private final Precondition condition;
	private final ParameterHandler handler;
	private final String parameterKey;
	private final String parameterValue;

	public ParameterConditionedPrecondition(InputPort port, Precondition condition, ParameterHandler handler,
			String parameterKey, String parameterValue) {
		this.condition = condition;
		this.handler = handler;
		this.parameterKey = parameterKey;
		this.parameterValue = parameterValue;
	}

	@Override
	public void check(MetaData metaData) {
		try {
			if (parameterValue.equals(handler.getParameterAsString(parameterKey))) {
				condition.check(metaData);
			}
		} catch (UndefinedParameterError e) {
			// the parameter is not set: the condition does not hold
		}
	}
}
