// Stand-in for the SolreVex host core (not in this repository, served by no registry): hands out a connection's values. The stand-in has no value providers (vaults, macros), so the
// values are the stored ones.
package com.solrevex.connection.valueprovider.handler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.operator.Operator;

public class ValueProviderHandlerRegistry {

	private static final ValueProviderHandlerRegistry INSTANCE = new ValueProviderHandlerRegistry();

	public static ValueProviderHandlerRegistry getInstance() {
		return INSTANCE;
	}

	/** The values as "group.name" to value; an empty map without a connection. */
	public Map<String, String> injectValues(ConnectionInformation connection, Operator operator, boolean onlyInjected) {
		Map<String, String> values = new LinkedHashMap<>();
		if (connection == null) {
			return values;
		}
		for (Map.Entry<String, List<ConfigurationParameter>> group : connection.getConfiguration().getKeyMap().entrySet()) {
			for (ConfigurationParameter parameter : group.getValue()) {
				if (!onlyInjected || parameter.isInjected()) {
					values.put(group.getKey() + "." + parameter.getName(), parameter.getValue());
				}
			}
		}
		return values;
	}
}
