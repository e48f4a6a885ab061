// Stand-in for the SolreVex host core (not in this repository, served by no registry): what the host knows of a registered operator: its key and class.
package com.solrevex.operator;

public class OperatorDescription {

	private final String key;
	private final Class<? extends Operator> operatorClass;

	public OperatorDescription(String key, Class<? extends Operator> operatorClass) {
		this.key = key;
		this.operatorClass = operatorClass;
	}

	/** A description made by hand: the class is loaded by name (none when null). */
	@SuppressWarnings("unchecked")
	public OperatorDescription(ClassLoader classLoader, String key, String name, String className, String group)
			throws ClassNotFoundException, com.solrevex.tools.XMLException {
		this.key = key;
		this.operatorClass = className == null ? null
				: (Class<? extends Operator>) Class.forName(className, true,
						classLoader != null ? classLoader : OperatorDescription.class.getClassLoader());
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
