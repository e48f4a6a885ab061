// Stand-in for the SolreVex host core (not in this repository, served by no registry): the error for an operator the host cannot create.
package com.solrevex.operator;

public class OperatorCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorCreationException(String message) {
		super(message);
	}

	public OperatorCreationException(String message, Throwable cause) {
		super(message, cause);
	}
}
