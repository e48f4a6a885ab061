// Stand-in for the SolreVex host core (not in this repository, served by no registry): a parameter holding one value, with its default.
package com.solrevex.parameter;

import org.w3c.dom.Element;

import com.solrevex.tools.XMLException;

public abstract class ParameterTypeSingle extends ParameterType {

	private static final long serialVersionUID = 1L;

	private Object defaultValue;

	protected ParameterTypeSingle(String key, String description) {
		super(key, description);
	}

	protected ParameterTypeSingle(org.w3c.dom.Element element) throws com.solrevex.tools.XMLException {
		super(element);
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
}
