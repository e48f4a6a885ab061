// Stand-in for the SolreVex host core (not in this repository, served by no registry): one value of a connection, in a group (key "group.name").
package com.solrevex.connection.configuration;

public interface ConfigurationParameter {

	String getName();

	String getValue();

	void setValue(String value);

	boolean isEncrypted();

	/** Whether a value provider supplies the value at run time; the stand-in has no value providers. */
	boolean isInjected();
}
