// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of every operator:
// ports, parameters, meta data rules, the licence check and the run of doWork().
package com.solrevex.operator;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import com.solrevex.Process;
import com.solrevex.ProcessListener;
import com.solrevex.license.LicenseManagerRegistry;
import com.solrevex.license.annotation.LicenseConstraint;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.Parameters;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.repository.RepositoryLocation;
import com.solrevex.tools.LogService;

public abstract class Operator implements ParameterHandler {

	private final OperatorDescription description;
	private String name;
	private final InputPorts inputPorts = new InputPorts(this);
	private final OutputPorts outputPorts = new OutputPorts(this);
	private final MDTransformer transformer = new MDTransformer(this);
	private Parameters parameters;
	private ExecutionUnit executionUnit;
	private OperatorProgress progress;
	private final java.util.Map<String, Value> values = new java.util.LinkedHashMap<>();

	public Operator(OperatorDescription description) {
		this.description = description;
		this.name = description != null ? description.getName() : getClass().getSimpleName();
		if (isOldStyle()) {
			for (int i = 0; i < getInputClasses().length; i++) {
				inputPorts.createPort("input " + (i + 1));
			}
			for (int i = 0; i < getOutputClasses().length; i++) {
				outputPorts.createPort("output " + (i + 1));
			}
		}
	}

	/**
	 * Runs the operator. An operator of the older kind (it overrides apply() and has no ports of its own) gets
	 * ports "input 1".. and "output 1".. from getInputClasses()/getOutputClasses(); apply() takes its inputs
	 * through getInput(Class) and its results are delivered on the output ports in order.
	 */
	public void doWork() throws OperatorException {
		if (isOldStyle()) {
			takenInputs.clear();
			IOObject[] results = apply();
			for (int i = 0; results != null && i < results.length && i < outputPorts.getNumberOfPorts(); i++) {
				outputPorts.getPortByIndex(i).deliver(results[i]);
			}
		}
	}

	/** The work of an operator of the older kind. */
	public IOObject[] apply() throws OperatorException {
		return new IOObject[0];
	}

	public Class<?>[] getInputClasses() {
		return new Class<?>[0];
	}

	public Class<?>[] getOutputClasses() {
		return new Class<?>[0];
	}

	/** The first input of that class not yet taken by getInput (older kind of operator). */
	@SuppressWarnings("unchecked")
	protected <T> T getInput(Class<T> cls) throws OperatorException {
		for (InputPort port : inputPorts.getAllPorts()) {
			if (!takenInputs.contains(port) && port.isConnected() && cls.isInstance(port.getDataOrNull())) {
				takenInputs.add(port);
				return (T) port.getDataOrNull();
			}
		}
		throw new UserError(this, 122, cls.getSimpleName());
	}

	private final java.util.Set<InputPort> takenInputs = new java.util.HashSet<>();

	private boolean isOldStyle() {
		try {
			return getClass().getMethod("apply").getDeclaringClass() != Operator.class;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	public com.solrevex.tools.LoggingHandler getLog() {
		return LogService.getGlobal();
	}

	/** Called for every operator of a process once its run has ended, also after a failure. */
	public void processFinished() throws OperatorException {
	}

	/** Checks the licence constraint of the class, then runs doWork() as the current operator. */
	public void execute() throws OperatorException {
		LicenseConstraint constraint = getClass().getAnnotation(LicenseConstraint.class);
		if (constraint != null) {
			LicenseManagerRegistry.INSTANCE.get().checkConstraint(this, constraint);
		}
		checkForStop();
		Process process = getProcess();
		if (process != null) {
			process.setCurrentOperator(this);
			for (ProcessListener listener : process.getRootOperator().getProcessListeners()) {
				listener.processStartedOperator(process, this);
			}
		}
		doWork();
		if (process != null) {
			for (ProcessListener listener : process.getRootOperator().getProcessListeners()) {
				listener.processFinishedOperator(process, this);
			}
		}
	}

	/** Checks the input preconditions and runs the meta data rules. */
	public void transformMetaData() {
		for (InputPort port : inputPorts.getAllPorts()) {
			port.checkPreconditions();
		}
		transformer.transformMetaData();
	}

	public OperatorDescription getOperatorDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public void rename(String newName) {
		this.name = newName;
	}

	public InputPorts getInputPorts() {
		return inputPorts;
	}

	public OutputPorts getOutputPorts() {
		return outputPorts;
	}

	public MDTransformer getTransformer() {
		return transformer;
	}

	public ExecutionUnit getExecutionUnit() {
		return executionUnit;
	}

	void setExecutionUnit(ExecutionUnit executionUnit) {
		this.executionUnit = executionUnit;
	}

	public Process getProcess() {
		return executionUnit == null ? null : executionUnit.getEnclosingOperator().getProcess();
	}

	/** The root operator of the process; null outside a process. */
	public ProcessRootOperator getRoot() {
		Process process = getProcess();
		return process == null ? null : process.getRootOperator();
	}

	public void checkForStop() throws ProcessStoppedException {
		Process process = getProcess();
		if (process != null && process.shouldStop()) {
			throw new ProcessStoppedException(this);
		}
	}

	public Logger getLogger() {
		return LogService.getRoot();
	}

	public void log(String message) {
		getLogger().info(getName() + ": " + message);
	}

	public OperatorProgress getProgress() {
		if (progress == null) {
			progress = new OperatorProgress(this);
		}
		return progress;
	}

	/** The number of setup problems found before the run (each also added by addError). */
	public int checkProperties() {
		return 0;
	}

	/** Reports a problem of the setup (logged as a warning). */
	public void addError(ProcessSetupError error) {
		getLogger().warning(getName() + ": " + error.getMessage());
	}

	/** The owner of the operator's ports: the operator. */
	public Operator getPortOwner() {
		return this;
	}

	/** Whether the operator is the one its process runs now. */
	public boolean isRunning() {
		Process process = getProcess();
		return process != null && process.getCurrentOperator() == this;
	}

	public void logNote(String message) {
		getLogger().info(getName() + ": " + message);
	}

	public void logWarning(String message) {
		getLogger().warning(getName() + ": " + message);
	}

	public void logError(String message) {
		getLogger().severe(getName() + ": " + message);
	}

	/** Called in each round of an operator's loop: stops there when the process is stopped. */
	public void inApplyLoop() throws ProcessStoppedException {
		checkForStop();
	}

	/** The operator as XML in the process file's form: its parameters set. */
	public String getXML(boolean hideDefault) {
		StringBuilder xml = new StringBuilder("<operator name=\"" + getName() + "\" class=\""
				+ (description != null ? description.getKey() : getClass().getName()) + "\">\n");
		for (String key : getParameters().getKeys()) {
			String value = getParameters().getValue(key);
			if (value != null || !hideDefault) {
				xml.append("  <parameter key=\"").append(key).append("\" value=\"")
						.append(value != null ? value : getParameterType(key).getDefaultValueAsString()).append("\"/>\n");
			}
		}
		return xml.append("</operator>\n").toString();
	}

	/** The version whose behaviour the operator keeps; made here, it is this host's version. */
	public OperatorVersion getCompatibilityLevel() {
		return OperatorVersion.getLatestVersion();
	}

	/** The versions after which the operator's behaviour changed; none at this level. */
	public OperatorVersion[] getIncompatibleVersionChanges() {
		return new OperatorVersion[0];
	}

	public boolean supportsCapability(OperatorCapability capability) {
		return true;
	}

	/** Publishes a value under its key; a later value of the same key replaces it. */
	public void addValue(Value value) {
		values.put(value.getKey(), value);
	}

	/** The value published under the key, or null. */
	public Value getValue(String key) {
		return values.get(key);
	}

	// ---------------- parameters ----------------

	public ParameterHandler getParameterHandler() {
		return this;
	}

	public List<ParameterType> getParameterTypes() {
		return new LinkedList<>();
	}

	@Override
	public synchronized Parameters getParameters() {
		if (parameters == null) {
			parameters = new Parameters(getParameterTypes());
		}
		return parameters;
	}

	public ParameterType getParameterType(String key) {
		return getParameters().getParameterType(key);
	}

	@Override
	public void setParameter(String key, String value) {
		getParameters().setParameter(key, value);
	}

	public void setListParameter(String key, List<String[]> list) {
		setParameter(key, ParameterTypeList.transformList2String(list));
	}

	@Override
	public boolean isParameterSet(String key) {
		return getParameters().isSet(key);
	}

	/**
	 * The value set, else the type's default; null for an optional parameter without one. An unknown key,
	 * or a mandatory parameter without value or default, or set to the empty text, raises UndefinedParameterError.
	 */
	@Override
	public String getParameter(String key) throws UndefinedParameterError {
		ParameterType type = getParameters().getParameterType(key);
		String value = getParameters().getValue(key);
		if (value != null && value.isEmpty() && type != null && !type.isOptional()) {
			throw new UndefinedParameterError(key, this);
		}
		if (type == null) {
			if (value == null) {
				throw new UndefinedParameterError(key, this);
			}
			return value;
		}
		if (value == null) {
			Object defaultValue = type.getDefaultValue();
			if (defaultValue == null) {
				if (type.isOptional()) {
					return null;
				}
				throw new UndefinedParameterError(key, this);
			}
			value = type.toString(defaultValue);
		}
		return value;
	}

	@Override
	public String getParameterAsString(String key) throws UndefinedParameterError {
		return getParameter(key);
	}

	@Override
	public int getParameterAsInt(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		ParameterType type = getParameterType(key);
		if (type instanceof ParameterTypeCategory) {
			return ((ParameterTypeCategory) type).getIndex(value);
		}
		return (int) parseNumber(key, value);
	}

	public long getParameterAsLong(String key) throws UndefinedParameterError {
		return (long) parseNumber(key, getParameter(key));
	}

	@Override
	public double getParameterAsDouble(String key) throws UndefinedParameterError {
		return parseNumber(key, getParameter(key));
	}

	@Override
	public boolean getParameterAsBoolean(String key) {
		try {
			return Boolean.parseBoolean(getParameter(key));
		} catch (UndefinedParameterError e) {
			return false;
		}
	}

	public char getParameterAsChar(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		return value == null || value.isEmpty() ? 0 : value.charAt(0);
	}

	public List<String[]> getParameterList(String key) throws UndefinedParameterError {
		return ParameterTypeList.transformString2List(getParameter(key));
	}

	public File getParameterAsFile(String key) throws UserError {
		return getParameterAsFile(key, false);
	}

	/** A relative path is taken from the folder of the process file, where there is one. */
	public File getParameterAsFile(String key, boolean createMissingDirectories) throws UserError {
		String value = getParameter(key);
		if (value == null) {
			return null;
		}
		File file = new File(value);
		Process process = getProcess();
		if (!file.isAbsolute() && process != null && process.getProcessFile() != null) {
			file = new File(process.getProcessFile().getAbsoluteFile().getParentFile(), value);
		}
		if (createMissingDirectories && file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		return file;
	}

	public RepositoryLocation getParameterAsRepositoryLocation(String key) throws UserError {
		String value = getParameter(key);
		if (value == null) {
			throw new UndefinedParameterError(key, this);
		}
		return RepositoryLocation.getRepositoryLocation(value, this);
	}

	private double parseNumber(String key, String value) throws UndefinedParameterError {
		if (value == null) {
			throw new UndefinedParameterError(key, this);
		}
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			throw new UndefinedParameterError(key, this, "'" + value + "' is not a number");
		}
	}

	/** A fresh instance of the same class with the same name and parameter values. */
	public Operator cloneOperator(String newName) throws OperatorCreationException {
		Operator clone = description.createOperatorInstance();
		clone.rename(newName);
		clone.getParameters().copyValuesFrom(getParameters());
		return clone;
	}

	@Override
	public String toString() {
		return getName();
	}
}
