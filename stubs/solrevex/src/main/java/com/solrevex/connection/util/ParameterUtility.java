// Stand-in for the SolreVex host core (not in this repository, served by no registry): helpers for connection values.
package com.solrevex.connection.util;

import java.util.function.BiConsumer;

import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConfigurationParameterBuilder;
import com.solrevex.connection.configuration.ConnectionConfiguration;

public class ParameterUtility {

	public static final String I18N_KEY_VALUE_MISSING = "validation.value_missing";

	public static ConfigurationParameterBuilder getCPBuilder(String name) {
		return getCPBuilder(name, false);
	}

	public static ConfigurationParameterBuilder getCPBuilder(String name, boolean encrypted) {
		return new ConfigurationParameterBuilder(name, encrypted);
	}

	/** Reports "group.name" when the value is absent, or empty and not injected. */
	public static void validateParameterValue(String group, String name, ConnectionConfiguration configuration,
			BiConsumer<String, String> errors) {
		String key = group + "." + name;
		ConfigurationParameter parameter = configuration.getParameter(key);
		if (parameter == null || !parameter.isInjected()
				&& (parameter.getValue() == null || parameter.getValue().trim().isEmpty())) {
			errors.accept(key, I18N_KEY_VALUE_MISSING);
		}
	}
}
