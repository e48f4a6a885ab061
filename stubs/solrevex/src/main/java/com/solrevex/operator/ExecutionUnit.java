// Stand-in for the SolreVex host core (not in this repository, served by no registry): a subprocess: its operators in order, its inner ports and the wiring.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.List;

import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.OutputPorts;

public class ExecutionUnit {

	private final OperatorChain enclosingOperator;
	private final String name;
	private final OutputPorts innerSources;
	private final InputPorts innerSinks;
	private final List<Operator> operators = new ArrayList<>();

	public ExecutionUnit(OperatorChain enclosingOperator, String name) {
		this.enclosingOperator = enclosingOperator;
		this.name = name;
		this.innerSources = new OutputPorts(enclosingOperator, this);
		this.innerSinks = new InputPorts(enclosingOperator, this);
	}

	public String getName() {
		return name;
	}

	public OperatorChain getEnclosingOperator() {
		return enclosingOperator;
	}

	public OutputPorts getInnerSources() {
		return innerSources;
	}

	public InputPorts getInnerSinks() {
		return innerSinks;
	}

	public List<Operator> getOperators() {
		return operators;
	}

	public void addOperator(Operator operator) {
		operators.add(operator);
		operator.setExecutionUnit(this);
	}

	public void execute() throws OperatorException {
		for (Operator operator : operators) {
			operator.execute();
		}
	}

	public void transformMetaData() {
		for (Operator operator : operators) {
			operator.transformMetaData();
		}
	}

	/**
	 * Replaces this unit's operators by copies of the other unit's, wired alike, and takes over the data
	 * now on the other unit's inner sources. Copies are independent, so several may run at once.
	 */
	public void cloneExecutionUnitFrom(ExecutionUnit original, boolean forParallelExecution) {
		operators.clear();
		try {
			for (Operator operator : original.operators) {
				addOperator(operator.cloneOperator(operator.getName()));
			}
		} catch (OperatorCreationException e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		List<OutputPort> sources = new ArrayList<>(original.innerSources.getAllPorts());
		for (Operator operator : original.operators) {
			sources.addAll(operator.getOutputPorts().getAllPorts());
		}
		for (OutputPort source : sources) {
			InputPort target = source.getDestination();
			if (target != null) {
				OutputPort mySource = counterpart(original, source);
				InputPort myTarget = counterpart(original, target);
				if (mySource != null && myTarget != null) {
					mySource.connectTo(myTarget);
				}
			}
		}
		for (OutputPort source : original.innerSources.getAllPorts()) {
			OutputPort mySource = innerSources.getOrCreatePort(source.getName());
			if (source.getDataOrNull() != null) {
				mySource.deliver(source.getDataOrNull());
			}
		}
	}

	private OutputPort counterpart(ExecutionUnit original, OutputPort port) {
		int index = original.operators.indexOf(port.getPorts().getOwner());
		if (port.getPorts() == original.innerSources) {
			return innerSources.getOrCreatePort(port.getName());
		}
		return index < 0 ? null : operators.get(index).getOutputPorts().getPortByName(port.getName());
	}

	private InputPort counterpart(ExecutionUnit original, InputPort port) {
		if (port.getPorts() == original.innerSinks) {
			return innerSinks.getOrCreatePort(port.getName());
		}
		int index = original.operators.indexOf(port.getPorts().getOwner());
		return index < 0 ? null : operators.get(index).getInputPorts().getPortByName(port.getName());
	}
}
