// Stand-in for the SolreVex host core (not in this repository, served by no registry): a parameter that names a configurable of one type.
package com.solrevex.tools.config;

import com.solrevex.parameter.ParameterTypeString;

public class ParameterTypeConfigurable extends ParameterTypeString {

	private static final long serialVersionUID = 1L;

	private final String typeId;

	public ParameterTypeConfigurable(String key, String description, String typeId) {
		super(key, description);
		this.typeId = typeId;
	}

	public String getTypeId() {
		return typeId;
	}
}
