package com.solrevex.extension.cloud.connectivity.parameter;

/**
 * The Zapier URL parameter type under the package of this generation of the plug-in.
 */
public class ParameterTypeZapierURL extends com.solrevex.parameter.ParameterTypeZapierURL {

	private static final long serialVersionUID = 1L;

	public ParameterTypeZapierURL(String key, String description, boolean optional) {
		super(key, description, optional);
	}
}
