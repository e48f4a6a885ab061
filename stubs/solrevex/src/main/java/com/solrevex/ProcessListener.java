// Stand-in for the SolreVex host core (not in this repository, served by no registry): is told of the steps of a process run.
package com.solrevex;

import com.solrevex.operator.Operator;

public interface ProcessListener {

	void processStarts(Process process);

	void processStartedOperator(Process process, Operator operator);

	void processFinishedOperator(Process process, Operator operator);

	void processEnded(Process process);
}
