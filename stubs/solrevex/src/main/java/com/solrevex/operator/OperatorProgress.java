// Stand-in for the SolreVex host core (not in this repository, served by no registry): the progress of an operator's run: steps done of a total.
package com.solrevex.operator;

public class OperatorProgress {

	private final Operator operator;
	private int total;
	private int completed;
	private boolean checkForStop = true;

	OperatorProgress(Operator operator) {
		this.operator = operator;
	}

	public void setTotal(int total) {
		this.total = total;
		this.completed = 0;
	}

	public void setCheckForStop(boolean checkForStop) {
		this.checkForStop = checkForStop;
	}

	/** One more step done; checks for a stop when asked to. */
	public void step() throws ProcessStoppedException {
		completed++;
		if (checkForStop) {
			operator.checkForStop();
		}
	}

	public void complete() {
		completed = total;
	}

	public int getTotal() {
		return total;
	}

	public int getCompleted() {
		return completed;
	}
}
