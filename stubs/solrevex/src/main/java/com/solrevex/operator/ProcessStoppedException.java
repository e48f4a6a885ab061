// Stand-in for the SolreVex host core (not in this repository, served by no registry): the error that ends a stopped process.
package com.solrevex.operator;

public class ProcessStoppedException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public ProcessStoppedException() {
		super("Process stopped.");
	}

	public ProcessStoppedException(Operator operator) {
		super("Process stopped in operator '" + operator.getName() + "'.");
	}
}
