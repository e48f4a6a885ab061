// Stand-in for the SolreVex host core (not in this repository, served by no registry): builds a connection configuration group by group.
package com.solrevex.connection.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConnectionConfigurationBuilder {

	private final String name;
	private final String type;
	private final Map<String, List<ConfigurationParameter>> groups = new LinkedHashMap<>();

	public ConnectionConfigurationBuilder(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public ConnectionConfigurationBuilder withKeys(String group, List<ConfigurationParameter> parameters) {
		groups.computeIfAbsent(group, g -> new ArrayList<>()).addAll(parameters);
		return this;
	}

	public ConnectionConfiguration build() {
		Map<String, List<ConfigurationParameter>> keyMap = new LinkedHashMap<>(groups);
		return new ConnectionConfiguration() {

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getType() {
				return type;
			}

			@Override
			public ConfigurationParameter getParameter(String fullKey) {
				int dot = fullKey.indexOf('.');
				List<ConfigurationParameter> group = dot < 0 ? null : keyMap.get(fullKey.substring(0, dot));
				if (group != null) {
					for (ConfigurationParameter parameter : group) {
						if (parameter.getName().equals(fullKey.substring(dot + 1))) {
							return parameter;
						}
					}
				}
				return null;
			}

			@Override
			public Map<String, List<ConfigurationParameter>> getKeyMap() {
				return keyMap;
			}
		};
	}
}
