// Stand-in for the SolreVex host core (not in this repository, served by no registry): a named, typed set of settings (a connection) that operators select by name.
package com.solrevex.tools.config;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractConfigurable {

	private String name;
	private final Map<String, String> parameters = new HashMap<>();

	public abstract String getTypeId();

	public abstract TestConfigurableAction getTestAction();

	/** Further actions the connection dialog offers; none unless a configurable has some. */
	public java.util.Collection<com.solrevex.tools.config.actions.ConfigurableAction> getActions() {
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The value stored for the key, or null. */
	public String getParameter(String key) {
		return parameters.get(key);
	}

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}
}
