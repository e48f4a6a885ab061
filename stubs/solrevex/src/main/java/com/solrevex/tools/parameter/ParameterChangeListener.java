// Stand-in for the SolreVex host core (not in this repository, served by no registry): told when a global setting changes or the settings are saved.
package com.solrevex.tools.parameter;

public interface ParameterChangeListener {

	void informParameterChanged(String key, String value);

	void informParameterSaved();
}
