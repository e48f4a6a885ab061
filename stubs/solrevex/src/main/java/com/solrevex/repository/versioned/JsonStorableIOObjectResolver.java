// Stand-in for the SolreVex host core (not in this repository, served by no registry): the result classes that may be stored as JSON.
package com.solrevex.repository.versioned;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import com.solrevex.operator.IOObject;

public enum JsonStorableIOObjectResolver {

	INSTANCE;

	private final Set<Class<? extends IOObject>> classes = new CopyOnWriteArraySet<>();

	public void register(Class<? extends IOObject> ioObjectClass) {
		classes.add(ioObjectClass);
	}

	public boolean isJsonStorable(Class<?> ioObjectClass) {
		return classes.contains(ioObjectClass);
	}
}
