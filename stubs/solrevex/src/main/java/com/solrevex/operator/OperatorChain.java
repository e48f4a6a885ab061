// Stand-in for the SolreVex host core (not in this repository, served by no registry): an operator holding subprocesses.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.List;

public abstract class OperatorChain extends Operator {

	private final List<ExecutionUnit> subprocesses = new ArrayList<>();

	public OperatorChain(OperatorDescription description, String... subprocessNames) {
		super(description);
		for (String subprocessName : subprocessNames) {
			subprocesses.add(new ExecutionUnit(this, subprocessName));
		}
	}

	public ExecutionUnit getSubprocess(int index) {
		return subprocesses.get(index);
	}

	public List<ExecutionUnit> getSubprocesses() {
		return subprocesses;
	}

	public int getNumberOfSubprocesses() {
		return subprocesses.size();
	}

	/** Empties the inner sinks of every subprocess. */
	public void clearAllInnerSinks() {
		for (ExecutionUnit subprocess : subprocesses) {
			for (com.solrevex.operator.ports.InputPort sink : subprocess.getInnerSinks().getAllPorts()) {
				sink.clear();
			}
		}
	}

	/** Runs every subprocess once, in order. */
	@Override
	public void doWork() throws OperatorException {
		for (ExecutionUnit subprocess : subprocesses) {
			subprocess.execute();
		}
	}

	@Override
	public void transformMetaData() {
		super.transformMetaData();
		for (ExecutionUnit subprocess : subprocesses) {
			subprocess.transformMetaData();
		}
	}

	@Override
	public Operator cloneOperator(String newName) throws OperatorCreationException {
		OperatorChain clone = (OperatorChain) super.cloneOperator(newName);
		for (int i = 0; i < subprocesses.size(); i++) {
			clone.getSubprocess(i).cloneExecutionUnitFrom(subprocesses.get(i), false);
		}
		return clone;
	}
}
