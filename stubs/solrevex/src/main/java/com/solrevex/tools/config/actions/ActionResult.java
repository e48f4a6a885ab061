// Stand-in for the SolreVex host core (not in this repository, served by no registry): the outcome of a configurable action.
package com.solrevex.tools.config.actions;

public interface ActionResult {

	enum Result {
		SUCCESS, FAILURE
	}

	String getMessage();

	Result getResult();
}
