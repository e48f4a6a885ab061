// Stand-in for the SolreVex host core (not in this repository, served by no registry): the registry of configurator types and of the configurables the user defined, by type and name.
package com.solrevex.tools.config;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.repository.RepositoryAccessor;

public class ConfigurationManager {

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	private final Map<String, Configurator<? extends Configurable>> configurators = new LinkedHashMap<>();
	private final Map<String, Map<String, Configurable>> configurables = new LinkedHashMap<>();

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	public synchronized void register(Configurator<? extends Configurable> configurator) {
		configurators.put(configurator.getTypeId(), configurator);
		configurables.putIfAbsent(configurator.getTypeId(), new LinkedHashMap<>());
	}

	public synchronized Configurator<? extends Configurable> getConfigurator(String typeId) {
		return configurators.get(typeId);
	}

	/** Defines (or replaces) the configurable of the registered type under the name. */
	public synchronized Configurable addConfigurable(String typeId, String name, Map<String, String> parameters)
			throws ConfigurationException {
		Configurator<? extends Configurable> configurator = configurators.get(typeId);
		if (configurator == null) {
			throw new ConfigurationException("Unknown configuration type '" + typeId + "'.");
		}
		Configurable configurable = configurator.create(name, parameters);
		configurables.get(typeId).put(name, configurable);
		return configurable;
	}

	/** The configurable of the type with the name; the accessor is not needed by the stand-in. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends Configurable> T lookup(String typeId, String name, RepositoryAccessor accessor)
			throws ConfigurationException {
		Map<String, Configurable> ofType = configurables.get(typeId);
		if (ofType == null) {
			throw new ConfigurationException("Unknown configuration type '" + typeId + "'.");
		}
		Configurable configurable = ofType.get(name);
		if (configurable == null) {
			throw new ConfigurationException("No configuration '" + name + "' of type '" + typeId + "'.");
		}
		return (T) configurable;
	}
}
