// Stand-in for the SolreVex host core (not in this repository, served by no registry): the declared parameter types of one handler and the values set for them.
package com.solrevex.parameter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.solrevex.tools.AbstractObservable;

public class Parameters extends AbstractObservable<String> {

	private final Map<String, ParameterType> types = new LinkedHashMap<>();
	private final Map<String, String> values = new HashMap<>();

	public Parameters() {
	}

	public Parameters(List<ParameterType> parameterTypes) {
		for (ParameterType type : parameterTypes) {
			types.put(type.getKey(), type);
		}
	}

	/** Declares one more type; a key already declared keeps its type. */
	public void addParameterType(ParameterType type) {
		types.putIfAbsent(type.getKey(), type);
	}

	public ParameterType getParameterType(String key) {
		return types.get(key);
	}

	public Set<String> getKeys() {
		return types.keySet();
	}

	public String getValue(String key) {
		return values.get(key);
	}

	/** The value set, else the type's default; an unknown key or one with neither raises UndefinedParameterError. */
	public String getParameter(String key) throws UndefinedParameterError {
		String value = values.get(key);
		if (value == null && types.get(key) != null) {
			value = types.get(key).getDefaultValueAsString();
		}
		if (value == null) {
			throw new UndefinedParameterError(key, null);
		}
		return value;
	}

	/** Sets (null: unsets) the value and tells the observers the key. */
	public void setParameter(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		fireUpdate(key);
	}

	/** The value set, or null. */
	public String getParameterOrNull(String key) {
		return values.get(key);
	}

	public boolean isSet(String key) {
		return values.containsKey(key);
	}

	public void copyValuesFrom(Parameters other) {
		values.putAll(other.values);
	}
}
