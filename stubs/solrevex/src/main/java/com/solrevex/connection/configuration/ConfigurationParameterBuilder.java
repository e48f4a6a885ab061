// Stand-in for the SolreVex host core (not in this repository, served by no registry): builds a connection value.
package com.solrevex.connection.configuration;

public class ConfigurationParameterBuilder {

	private final String name;
	private final boolean encrypted;
	private String value;

	public ConfigurationParameterBuilder(String name, boolean encrypted) {
		this.name = name;
		this.encrypted = encrypted;
	}

	public ConfigurationParameterBuilder withValue(String value) {
		this.value = value;
		return this;
	}

	public ConfigurationParameter build() {
		String initial = value;
		return new ConfigurationParameter() {

			private String current = initial;

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getValue() {
				return current;
			}

			@Override
			public void setValue(String newValue) {
				current = newValue;
			}

			@Override
			public boolean isEncrypted() {
				return encrypted;
			}

			@Override
			public boolean isInjected() {
				return false;
			}
		};
	}
}
