// Stand-in for the SolreVex host core (not in this repository, served by no registry): the connection editors by connection type.
package com.solrevex.connection.gui;

import java.util.LinkedHashMap;
import java.util.Map;

public enum ConnectionGUIRegistry {

	INSTANCE;

	private final Map<String, ConnectionGUIProvider> providers = new LinkedHashMap<>();

	public synchronized void registerGUIProvider(ConnectionGUIProvider provider, String type) {
		providers.put(type, provider);
	}

	public synchronized ConnectionGUIProvider getGUIProvider(String type) {
		return providers.get(type);
	}
}
