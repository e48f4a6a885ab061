/*
 * A string parameter type that also keeps the keys of the parameters it watches, added one at a
 * time and returned as the live list.
 */
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The name of a Hive database, chosen from those the connection lists.
 */
public class ParameterTypeHiveDatabase extends ParameterTypeString implements ObserverParameterType {

	private static final long serialVersionUID = 1L;

	/**
	 * Filled through addObservedParameter; duplicates are kept as given.
	 */
	private final List<String> observedParameters = new ArrayList<>();

	public ParameterTypeHiveDatabase(String key, String description, boolean optional) {
		super(key, description, optional);
	}

	public void addObservedParameter(String key) {
		observedParameters.add(key);
	}

	@Override
	public List<String> getObservedParameters() {
		return observedParameters;
	}
}
