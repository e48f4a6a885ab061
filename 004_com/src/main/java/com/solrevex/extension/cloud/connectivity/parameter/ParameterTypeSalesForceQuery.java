package com.solrevex.extension.cloud.connectivity.parameter;

/**
 * The SOQL query parameter type under the package of this generation of the plug-in.
 */
public class ParameterTypeSalesForceQuery extends com.solrevex.parameter.ParameterTypeSalesForceQuery {

	private static final long serialVersionUID = 1L;

	public ParameterTypeSalesForceQuery(String key, String description, boolean expert) {
		super(key, description, expert);
	}
}
