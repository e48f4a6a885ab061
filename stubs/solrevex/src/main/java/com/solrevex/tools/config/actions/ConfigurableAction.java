// Stand-in for the SolreVex host core (not in this repository, served by no registry): an action offered on a configurable.
package com.solrevex.tools.config.actions;

public interface ConfigurableAction {

	boolean hasUI();

	String getName();

	String getTooltip();

	String getIconName();

	ActionResult doWork();
}
