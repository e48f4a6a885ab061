// Stand-in for the SolreVex host core (not in this repository, served by no registry): the connection handlers by connection type.
package com.solrevex.connection;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConnectionHandlerRegistry {

	private static final ConnectionHandlerRegistry INSTANCE = new ConnectionHandlerRegistry();

	private final Map<String, ConnectionHandler> handlers = new LinkedHashMap<>();

	public static ConnectionHandlerRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized void registerHandler(ConnectionHandler handler) {
		handlers.put(handler.getType(), handler);
		if (!handler.isInitialized()) {
			handler.initialize();
		}
	}

	public synchronized ConnectionHandler getHandler(String type) {
		return handlers.get(type);
	}

	public synchronized boolean isTypeKnown(String type) {
		return handlers.containsKey(type);
	}
}
