// Stand-in for the SolreVex host core (not in this repository, served by no registry): the declared parameter types of one handler and the values set for them.
package com.solrevex.parameter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Parameters {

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

	public void setParameter(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public boolean isSet(String key) {
		return values.containsKey(key);
	}

	public void copyValuesFrom(Parameters other) {
		values.putAll(other.values);
	}
}
