// Stand-in for the SolreVex host core (not in this repository, served by no registry): a named connection (configurable) of one type, holding its parameter values.
package com.solrevex.tools.config;

import java.util.Collection;
import java.util.Map;

import com.solrevex.tools.config.actions.ConfigurableAction;

public interface Configurable {

	String getName();

	void setName(String name);

	String getTypeId();

	String getParameter(String key);

	void setParameter(String key, String value);

	Map<String, String> getParameters();

	TestConfigurableAction getTestAction();

	Collection<ConfigurableAction> getActions();
}
