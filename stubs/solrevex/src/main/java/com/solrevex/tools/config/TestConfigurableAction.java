// Stand-in for the SolreVex host core (not in this repository, served by no registry): the action that tests a configurable's connection.
package com.solrevex.tools.config;

import com.solrevex.tools.config.actions.ConfigurableAction;

public abstract class TestConfigurableAction implements ConfigurableAction {

	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public String getName() {
		return "test_connection";
	}

	@Override
	public String getTooltip() {
		return "";
	}

	@Override
	public String getIconName() {
		return null;
	}
}
