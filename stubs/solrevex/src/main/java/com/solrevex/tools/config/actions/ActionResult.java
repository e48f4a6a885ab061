// Stand-in for the SolreVex host core (not in this repository, served by no registry): the outcome of an action such as a connection or setup test.
package com.solrevex.tools.config.actions;

public interface ActionResult {

	enum Result {
		SUCCESS, FAILURE, NONE
	}

	Result getResult();

	String getMessage();
}
