/*
 * A string parameter type for webhook URLs that passes the optional flag through and fixes the
 * last superclass flag to false.
 */
package com.solrevex.parameter;

/**
 * A parameter type for Zapier URLs.
 */
public class ParameterTypeZapierURL extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	public ParameterTypeZapierURL(final String key, final String description, final boolean optional) {
		super(key, description, optional, false);
	}
}
