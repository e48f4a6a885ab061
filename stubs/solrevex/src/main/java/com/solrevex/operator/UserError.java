// Stand-in for the SolreVex host core (not in this repository, served by no registry): a numbered error caused by the user's process or data. The host's own messages are not
// recalled: a code the stand-in raises itself has a short text here, any other shows its code and arguments.
package com.solrevex.operator;

import java.util.Arrays;
import java.util.Map;

public class UserError extends OperatorException {

	private static final long serialVersionUID = 1L;

	private static final Map<Integer, String> MESSAGES = Map.of(
			149, "Input port ''{0}'' received no data.",
			156, "Input port ''{0}'' expects {1} but received {2}.",
			205, "Parameter ''{0}'' is not set{1}.",
			301, "File ''{0}'' cannot be read: {1}",
			303, "File ''{0}'' cannot be written: {1}");

	private final int code;
	private final transient Operator operator;
	private final Object[] arguments;
	private String errorKey;

	public UserError(Operator operator, int code, Object... arguments) {
		super(message(operator, code, arguments));
		this.operator = operator;
		this.code = code;
		this.arguments = arguments;
	}

	public UserError(Operator operator, Throwable cause, int code, Object... arguments) {
		super(message(operator, code, arguments), cause);
		this.operator = operator;
		this.code = code;
		this.arguments = arguments;
	}

	/** An error named by a key of the parts' Errors bundle (i18n/Errors.properties) instead of a number. */
	public UserError(Operator operator, String errorKey, Object... arguments) {
		super(message(operator, errorKey, arguments));
		this.operator = operator;
		this.code = -1;
		this.arguments = arguments;
		this.errorKey = errorKey;
	}

	public UserError(Operator operator, Throwable cause, String errorKey, Object... arguments) {
		super(message(operator, errorKey, arguments), cause);
		this.operator = operator;
		this.code = -1;
		this.arguments = arguments;
		this.errorKey = errorKey;
	}

	/** The key of an error made with one, else null. */
	public String getErrorKey() {
		return errorKey;
	}

	public int getCode() {
		return code;
	}

	public Operator getOperator() {
		return operator;
	}

	public Object[] getArguments() {
		return arguments;
	}

	private static String message(Operator operator, int code, Object[] arguments) {
		String template = MESSAGES.get(code);
		String text = template != null ? java.text.MessageFormat.format(template, arguments)
				: (arguments == null || arguments.length == 0 ? "" : Arrays.toString(arguments));
		return "Error " + code + (operator != null ? " in operator '" + operator.getName() + "'" : "") + ": " + text;
	}

	private static String message(Operator operator, String errorKey, Object[] arguments) {
		String text = com.solrevex.tools.I18N.getMessageOrNull(com.solrevex.tools.I18N.getErrorBundle(), errorKey, arguments);
		if (text == null) {
			text = errorKey + (arguments == null || arguments.length == 0 ? "" : " " + Arrays.toString(arguments));
		}
		return "Error" + (operator != null ? " in operator '" + operator.getName() + "'" : "") + ": " + text;
	}
}
