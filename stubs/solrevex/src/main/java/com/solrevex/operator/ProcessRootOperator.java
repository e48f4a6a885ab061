// Stand-in for the SolreVex host core (not in this repository, served by no registry): the root of a process: one subprocess whose inner sinks are the results.
package com.solrevex.operator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.solrevex.Process;
import com.solrevex.ProcessListener;

public class ProcessRootOperator extends OperatorChain {

	private final Process process;
	private final List<ProcessListener> listeners = new CopyOnWriteArrayList<>();

	public ProcessRootOperator(Process process) {
		super(new OperatorDescription("process", ProcessRootOperator.class), "Main Process");
		this.process = process;
		rename("Process");
	}

	@Override
	public Process getProcess() {
		return process;
	}

	public void addProcessListener(ProcessListener listener) {
		listeners.add(listener);
	}

	public void removeProcessListener(ProcessListener listener) {
		listeners.remove(listener);
	}

	public List<ProcessListener> getProcessListeners() {
		return listeners;
	}

	/** Checks the whole process again: runs the meta data rules and the input checks. */
	public void checkAll() {
		transformMetaData();
	}
}
