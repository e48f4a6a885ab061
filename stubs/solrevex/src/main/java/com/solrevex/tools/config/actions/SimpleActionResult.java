// Stand-in for the SolreVex host core (not in this repository, served by no registry): an action outcome: a message and a result.
package com.solrevex.tools.config.actions;

public class SimpleActionResult implements ActionResult {

	private final String message;
	private final Result result;

	public SimpleActionResult(String message, Result result) {
		this.message = message;
		this.result = result;
	}

	@Override
	public Result getResult() {
		return result;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return result + ": " + message;
	}
}
