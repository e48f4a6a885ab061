// Stand-in for the SolreVex host core (not in this repository, served by no registry): the outcome of a connection test: a type and a message key with arguments.
package com.solrevex.connection.util;

import com.solrevex.tools.I18N;

public class TestResult {

	public enum ResultType {
		SUCCESS, FAILURE, NONE
	}

	private final ResultType type;
	private final String messageKey;
	private final Object[] arguments;

	public TestResult(ResultType type, String messageKey, Object... arguments) {
		this.type = type;
		this.messageKey = messageKey;
		this.arguments = arguments;
	}

	public static TestResult nullable() {
		return new TestResult(ResultType.NONE, "test.nothing_to_test");
	}

	public static TestResult success(String messageKey, Object... arguments) {
		return new TestResult(ResultType.SUCCESS, messageKey, arguments);
	}

	public static TestResult failure(String messageKey, Object... arguments) {
		return new TestResult(ResultType.FAILURE, messageKey, arguments);
	}

	public ResultType getType() {
		return type;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public String getMessage() {
		return I18N.getGUIMessage(messageKey, arguments);
	}

	@Override
	public String toString() {
		return type + ": " + getMessage();
	}
}
