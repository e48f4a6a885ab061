// Stand-in for the SolreVex host core (not in this repository, served by no registry): the registry of configurator types and of the configurables the user has set up (held in memory here).
package com.solrevex.tools.config;

import java.util.LinkedHashMap;
import java.util.Map;

import com.solrevex.repository.RepositoryAccessor;

public class ConfigurationManager {

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	private final Map<String, AbstractConfigurator<? extends AbstractConfigurable>> configurators = new LinkedHashMap<>();
	private final Map<String, Map<String, AbstractConfigurable>> configurables = new LinkedHashMap<>();

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	public synchronized void register(AbstractConfigurator<? extends AbstractConfigurable> configurator) {
		configurators.put(configurator.getTypeId(), configurator);
		configurables.putIfAbsent(configurator.getTypeId(), new LinkedHashMap<>());
	}

	/** Creates a configurable of a registered type and keeps it under its name, as the connection dialog does. */
	public synchronized AbstractConfigurable addConfigurable(String typeId, String name, Map<String, String> parameters)
			throws ConfigurationException {
		AbstractConfigurator<? extends AbstractConfigurable> configurator = configurators.get(typeId);
		if (configurator == null) {
			throw new ConfigurationException("No configurator of type '" + typeId + "' is registered.");
		}
		AbstractConfigurable configurable;
		try {
			configurable = configurator.getConfigurableClass().getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Cannot create a configurable of type '" + typeId + "': " + e, e);
		}
		configurable.setName(name);
		parameters.forEach(configurable::setParameter);
		configurables.get(typeId).put(name, configurable);
		return configurable;
	}

	/** The configurable of the type with the name; the accessor (null outside a process) plays no part here. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends AbstractConfigurable> T lookup(String typeId, String name, RepositoryAccessor accessor)
			throws ConfigurationException {
		Map<String, AbstractConfigurable> ofType = configurables.get(typeId);
		if (ofType == null) {
			throw new ConfigurationException("No configurator of type '" + typeId + "' is registered.");
		}
		AbstractConfigurable configurable = ofType.get(name);
		if (configurable == null) {
			throw new ConfigurationException("No configurable '" + name + "' of type '" + typeId + "'.");
		}
		return (T) configurable;
	}
}
