// Stand-in for the SolreVex host core (not in this repository, served by no registry): a process: operators read from a process file, run in document order.
package com.solrevex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.solrevex.operator.ExecutionUnit;
import com.solrevex.operator.IOContainer;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorChain;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ProcessRootOperator;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.repository.RepositoryAccessor;
import com.solrevex.tools.OperatorService;

public class Process {

	private final ProcessRootOperator rootOperator = new ProcessRootOperator(this);
	private File processFile;
	private volatile Operator currentOperator;
	private volatile boolean stopped;
	private final MacroHandler macroHandler = new MacroHandler(this);

	public Process() {
	}

	/** Reads the process file; an unknown operator key or port is an error with its place in the file. */
	public Process(File file) throws Exception {
		this.processFile = file;
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		readUnit(root, rootOperator.getSubprocess(0));
	}

	private void readUnit(Element processElement, ExecutionUnit unit) throws Exception {
		List<Element> connections = new ArrayList<>();
		for (Element element : children(processElement)) {
			if (element.getTagName().equals("operator")) {
				unit.addOperator(readOperator(element));
			} else if (element.getTagName().equals("connect")) {
				connections.add(element);
			}
		}
		for (Element connection : connections) {
			String fromOp = connection.getAttribute("from_op");
			String toOp = connection.getAttribute("to_op");
			OutputPort from = fromOp.isEmpty() ? unit.getInnerSources().getPortByName(connection.getAttribute("from_port"))
					: operator(unit, fromOp).getOutputPorts().getPortByName(connection.getAttribute("from_port"));
			InputPort to;
			if (!toOp.isEmpty()) {
				to = operator(unit, toOp).getInputPorts().getPortByName(connection.getAttribute("to_port"));
			} else if (unit.getEnclosingOperator() == rootOperator) {
				to = unit.getInnerSinks().getOrCreatePort(connection.getAttribute("to_port"));
			} else {
				to = unit.getInnerSinks().getPortByName(connection.getAttribute("to_port"));
			}
			if (from == null || to == null) {
				throw new OperatorCreationException("Unknown port in <connect from_op=\"" + fromOp + "\" from_port=\""
						+ connection.getAttribute("from_port") + "\" to_op=\"" + toOp + "\" to_port=\""
						+ connection.getAttribute("to_port") + "\"/>.");
			}
			from.connectTo(to);
		}
	}

	private Operator readOperator(Element element) throws Exception {
		Operator operator = OperatorService.createOperator(element.getAttribute("class"));
		if (!element.getAttribute("name").isEmpty()) {
			operator.rename(element.getAttribute("name"));
		}
		int subprocess = 0;
		for (Element child : children(element)) {
			switch (child.getTagName()) {
				case "parameter": {
					ParameterType type = operator.getParameterType(child.getAttribute("key"));
					String value = child.getAttribute("value");
					operator.setParameter(child.getAttribute("key"), type == null ? value : type.transformNewValue(value, null));
					break;
				}
				case "list": {
					List<String[]> list = new ArrayList<>();
					for (Element entry : children(child)) {
						list.add(new String[] { entry.getAttribute("key"), entry.getAttribute("value") });
					}
					operator.setListParameter(child.getAttribute("key"), list);
					break;
				}
				case "enumeration": {
					List<String> values = new ArrayList<>();
					for (Element entry : children(child)) {
						values.add(entry.getAttribute("value"));
					}
					operator.setParameter(child.getAttribute("key"), ParameterTypeEnumeration.transformEnumeration2String(values));
					break;
				}
				case "process":
					if (!(operator instanceof OperatorChain)
							|| subprocess >= ((OperatorChain) operator).getNumberOfSubprocesses()) {
						throw new OperatorCreationException("Operator '" + operator.getName() + "' has no subprocess "
								+ (subprocess + 1) + ".");
					}
					readUnit(child, ((OperatorChain) operator).getSubprocess(subprocess++));
					break;
				default:
					break;
			}
		}
		return operator;
	}

	private static Operator operator(ExecutionUnit unit, String name) throws OperatorCreationException {
		for (Operator operator : unit.getOperators()) {
			if (operator.getName().equals(name)) {
				return operator;
			}
		}
		throw new OperatorCreationException("No operator named '" + name + "' in " + unit.getName() + ".");
	}

	private static List<Element> children(Element element) {
		List<Element> result = new ArrayList<>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/** Runs the meta data rules, then the operators; the results are what reaches the root's inner sinks. */
	/** 0: stopped, 1: paused (not held by the stand-in), 2: running. */
	public static final int PROCESS_STATE_STOPPED = 0;
	public static final int PROCESS_STATE_PAUSED = 1;
	public static final int PROCESS_STATE_RUNNING = 2;

	private volatile int processState = PROCESS_STATE_STOPPED;
	private final List<ProcessStateListener> stateListeners = new java.util.concurrent.CopyOnWriteArrayList<>();

	public int getProcessState() {
		return processState;
	}

	public void addProcessStateListener(ProcessStateListener listener) {
		stateListeners.add(listener);
	}

	public void removeProcessStateListener(ProcessStateListener listener) {
		stateListeners.remove(listener);
	}

	public IOContainer run() throws OperatorException {
		processState = PROCESS_STATE_RUNNING;
		for (ProcessStateListener listener : stateListeners) {
			listener.started(this);
		}
		try {
			return runOperators();
		} finally {
			processState = PROCESS_STATE_STOPPED;
			for (ProcessStateListener listener : stateListeners) {
				listener.stopped(this);
			}
		}
	}

	private IOContainer runOperators() throws OperatorException {
		stopped = false;
		for (ProcessListener listener : rootOperator.getProcessListeners()) {
			listener.processStarts(this);
		}
		try {
			rootOperator.transformMetaData();
			rootOperator.execute();
		} finally {
			currentOperator = null;
			for (Operator operator : getAllOperators()) {
				try {
					operator.processFinished();
				} catch (OperatorException e) {
					System.err.println("Operator '" + operator.getName() + "' could not finish: " + e.getMessage());
				}
			}
			for (ProcessListener listener : rootOperator.getProcessListeners()) {
				listener.processEnded(this);
			}
		}
		List<IOObject> results = new ArrayList<>();
		for (InputPort sink : rootOperator.getSubprocess(0).getInnerSinks().getAllPorts()) {
			if (sink.getDataOrNull() != null) {
				results.add(sink.getDataOrNull());
			}
		}
		return new IOContainer(results);
	}

	public ProcessRootOperator getRootOperator() {
		return rootOperator;
	}

	public Operator getCurrentOperator() {
		return currentOperator;
	}

	public void setCurrentOperator(Operator operator) {
		this.currentOperator = operator;
	}

	/** Who accesses the repository for this process; the stand-in has no repository users. */
	public com.solrevex.repository.RepositoryAccessor getRepositoryAccessor() {
		return null;
	}

	public MacroHandler getMacroHandler() {
		return macroHandler;
	}

	public File getProcessFile() {
		return processFile;
	}

	/** The process file's name without its extension; null for a process not read from a file. */
	public ProcessLocation getProcessLocation() {
		if (processFile == null) {
			return null;
		}
		String name = processFile.getName();
		String shortName = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
		return () -> shortName;
	}

	/** The file of the name, a relative name taken from the folder of the process file. */
	public File resolveFileName(String name) {
		File file = new File(name);
		if (!file.isAbsolute() && processFile != null) {
			file = new File(processFile.getAbsoluteFile().getParentFile(), name);
		}
		return file;
	}

	public void stop() {
		stopped = true;
	}

	public boolean shouldStop() {
		return stopped;
	}

	/** The operator of that name anywhere in the process, or null. */
	public Operator getOperator(String name) {
		for (Operator operator : getAllOperators()) {
			if (operator.getName().equals(name)) {
				return operator;
			}
		}
		return null;
	}

	/** Every operator of the process, depth first. */
	public List<Operator> getAllOperators() {
		List<Operator> result = new ArrayList<>();
		collect(rootOperator, result);
		return result;
	}

	private static void collect(OperatorChain chain, List<Operator> result) {
		for (ExecutionUnit unit : chain.getSubprocesses()) {
			for (Operator operator : unit.getOperators()) {
				result.add(operator);
				if (operator instanceof OperatorChain) {
					collect((OperatorChain) operator, result);
				}
			}
		}
	}
}
