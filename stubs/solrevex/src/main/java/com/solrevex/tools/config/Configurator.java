// Stand-in for the SolreVex host core (not in this repository, served by no registry): describes one type of configurable: its id, class and parameters.
package com.solrevex.tools.config;

import java.util.List;

import com.solrevex.parameter.ParameterType;

public abstract class Configurator<T extends Configurable> {

	public abstract Class<T> getConfigurableClass();

	public abstract String getTypeId();

	public abstract String getI18NBaseKey();

	public abstract List<ParameterType> getParameterTypes();

	/** A new configurable of this type, named, with the given values over the parameters' defaults. */
	public T create(String name, java.util.Map<String, String> values) throws ConfigurationException {
		T configurable;
		try {
			configurable = getConfigurableClass().getConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			throw new ConfigurationException("Cannot create a configurable of type '" + getTypeId() + "': " + e, e);
		}
		configurable.setName(name);
		for (ParameterType type : getParameterTypes()) {
			String defaultValue = type.getDefaultValueAsString();
			if (defaultValue != null) {
				configurable.setParameter(type.getKey(), defaultValue);
			}
		}
		for (java.util.Map.Entry<String, String> entry : values.entrySet()) {
			configurable.setParameter(entry.getKey(), entry.getValue());
		}
		return configurable;
	}
}
