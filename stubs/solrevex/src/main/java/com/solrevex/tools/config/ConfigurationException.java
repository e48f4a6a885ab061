// Stand-in for the SolreVex host core (not in this repository, served by no registry): the error for a configurable that cannot be found or built.
package com.solrevex.tools.config;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
