// Stand-in for the SolreVex host core (not in this repository, served by no registry): the outcome of validating a connection: a type, a message key and the errors by "group.name".
package com.solrevex.connection.util;

import java.util.Collections;
import java.util.Map;

public class ValidationResult {

	public enum ResultType {
		SUCCESS, FAILURE, NONE
	}

	private final ResultType type;
	private final String messageKey;
	private final Map<String, String> parameterErrors;

	public ValidationResult(ResultType type, String messageKey, Map<String, String> parameterErrors) {
		this.type = type;
		this.messageKey = messageKey;
		this.parameterErrors = parameterErrors;
	}

	public static ValidationResult nullable() {
		return new ValidationResult(ResultType.NONE, "validation.nothing_to_validate", Collections.emptyMap());
	}

	public static ValidationResult success(String messageKey) {
		return new ValidationResult(ResultType.SUCCESS, messageKey, Collections.emptyMap());
	}

	public static ValidationResult failure(String messageKey, Map<String, String> parameterErrors) {
		return new ValidationResult(ResultType.FAILURE, messageKey, parameterErrors);
	}

	public ResultType getType() {
		return type;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Map<String, String> getParameterErrorMap() {
		return parameterErrors;
	}
}
