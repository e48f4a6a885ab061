// Stand-in for the SolreVex host core (not in this repository, served by no registry): the error an operator raises.
package com.solrevex.operator;

public class OperatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorException(String message) {
		super(message);
	}

	/** A message of the error texts (a key, or the text itself), formatted with the arguments. */
	public OperatorException(String errorKey, Throwable cause, Object... arguments) {
		super(com.solrevex.tools.I18N.getErrorMessage(errorKey, arguments), cause);
	}

	public OperatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
