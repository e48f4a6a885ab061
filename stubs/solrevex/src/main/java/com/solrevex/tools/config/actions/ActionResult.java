// Stand-in for the SolreVex host core (not in this repository, served by no registry): the outcome of an action on a configurable (e.g. its connection test).
package com.solrevex.tools.config.actions;

public interface ActionResult {

	enum Result {
		SUCCESS, FAILURE
	}

	Result getResult();

	String getMessage();
}
