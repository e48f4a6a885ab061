package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The name of a Hive table, chosen from those of the selected database.
 */
public class ParameterTypeHiveTable extends ParameterTypeString implements ObserverParameterType {

	private static final long serialVersionUID = 1L;

	private final List<String> observedParameters = new ArrayList<>();

	public ParameterTypeHiveTable(String key, String description) {
		super(key, description);
	}

	public void addObservedParameter(String key) {
		observedParameters.add(key);
	}

	@Override
	public List<String> getObservedParameters() {
		return observedParameters;
	}
}
