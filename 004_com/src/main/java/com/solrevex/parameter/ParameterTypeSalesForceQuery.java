/*
 * A non-numeric parameter type for a query text, with no range; its default value is only stored
 * and returned, and nothing is added to its XML definition.
 */
package com.solrevex.parameter;

import com.solrevex.tools.XMLException;

import org.w3c.dom.Element;

/**
 * A parameter type displaying or setting a SalesForce query.
 */
public class ParameterTypeSalesForceQuery extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setDefaultValue is called.
	 */
	private Object defaultValue;

	public ParameterTypeSalesForceQuery(Element element) throws XMLException {
		super(element);
	}

	/**
	 * Delegates to the two-argument form, then records the expert setting.
	 */
	public ParameterTypeSalesForceQuery(String key, String description, boolean expert) {
		this(key, description);
		setExpert(expert);
	}

	public ParameterTypeSalesForceQuery(String key, String description) {
		super(key, description);
	}

	@Override
	public boolean isNumerical() {
		return false;
	}

	@Override
	public Object getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String getRange() {
		return null;
	}

	/**
	 * Adds nothing to the element, so the default value is not written into the type definition.
	 */
	@Override
	protected void writeDefinitionToXML(Element typeElement) {
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}
}
