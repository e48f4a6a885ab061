// Stand-in for the SolreVex host core (not in this repository, served by no registry): the test a configurable offers (e.g. "connect once"); the host runs it from the connection dialog.
package com.solrevex.tools.config;

import com.solrevex.tools.config.actions.ActionResult;

public abstract class TestConfigurableAction {

	public abstract ActionResult doWork();
}
