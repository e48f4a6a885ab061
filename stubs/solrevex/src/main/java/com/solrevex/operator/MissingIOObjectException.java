// Stand-in for the SolreVex host core (not in this repository, served by no registry): raised when a container holds no object of the class asked for.
package com.solrevex.operator;

public class MissingIOObjectException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public MissingIOObjectException(Class<?> objectClass) {
		super("No object of class " + objectClass.getSimpleName() + " is present.");
	}
}
