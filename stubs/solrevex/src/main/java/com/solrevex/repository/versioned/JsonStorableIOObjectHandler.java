// Stand-in for the SolreVex host core (not in this repository, served by no registry): the repository handler of one result class stored as JSON: its
// entry type and file suffix. Registered handlers are found by suffix or by class.
package com.solrevex.repository.versioned;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.solrevex.operator.IOObject;

public abstract class JsonStorableIOObjectHandler<T extends IOObject, E> {

	private static final Map<String, JsonStorableIOObjectHandler<?, ?>> BY_SUFFIX = new ConcurrentHashMap<>();

	public abstract Class<E> getEntryType();

	public abstract String getSuffix();

	public abstract Class<T> getIOOClass();

	public void registerForSaaS() {
		BY_SUFFIX.put(getSuffix(), this);
	}

	public static JsonStorableIOObjectHandler<?, ?> getHandler(String suffix) {
		return BY_SUFFIX.get(suffix);
	}

	public static JsonStorableIOObjectHandler<?, ?> getHandler(Class<?> ioObjectClass) {
		for (JsonStorableIOObjectHandler<?, ?> handler : BY_SUFFIX.values()) {
			if (handler.getIOOClass().isAssignableFrom(ioObjectClass)) {
				return handler;
			}
		}
		return null;
	}
}
