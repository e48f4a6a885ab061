// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of a configurable: its name and parameter values; by default no test and no actions.
package com.solrevex.tools.config;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.tools.config.actions.ConfigurableAction;

public abstract class AbstractConfigurable implements Configurable {

	private String name;
	private final Map<String, String> parameters = new LinkedHashMap<>();

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	/** The value set for the key, null if none. */
	@Override
	public String getParameter(String key) {
		return parameters.get(key);
	}

	@Override
	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}

	@Override
	public Map<String, String> getParameters() {
		return parameters;
	}

	@Override
	public TestConfigurableAction getTestAction() {
		return null;
	}

	@Override
	public Collection<ConfigurableAction> getActions() {
		return null;
	}
}
