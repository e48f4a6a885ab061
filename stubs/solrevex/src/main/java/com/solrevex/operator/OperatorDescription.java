// Stand-in for the SolreVex host core (not in this repository, served by no registry): what the host knows of a registered operator: its key and class.
package com.solrevex.operator;

public class OperatorDescription {

	private final String key;
	private final Class<? extends Operator> operatorClass;

	public OperatorDescription(String key, Class<? extends Operator> operatorClass) {
		this.key = key;
		this.operatorClass = operatorClass;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return operatorClass == null ? key : operatorClass.getSimpleName();
	}

	public Class<? extends Operator> getOperatorClass() {
		return operatorClass;
	}

	public Operator createOperatorInstance() throws OperatorCreationException {
		try {
			return operatorClass.getConstructor(OperatorDescription.class).newInstance(this);
		} catch (ReflectiveOperationException | LinkageError e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new OperatorCreationException("Cannot create operator '" + key + "': " + cause, cause);
		}
	}
}
