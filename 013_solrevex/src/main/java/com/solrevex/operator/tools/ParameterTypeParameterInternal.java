/*
 * Parameter type whose value is simply the name of a globally defined parameter, stored as the raw
 * string with no escaping. It registers OperatorInternalParameterValueCellEditor for editing, and
 * its selection class only wraps the name.
 */
package com.solrevex.operator.tools;

import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.parameter.ParameterTypeSingle;
import com.solrevex.tools.XMLException;

import org.w3c.dom.Element;

public class ParameterTypeParameterInternal extends ParameterTypeSingle {

	private static final long serialVersionUID = -5863628921324775010L;

	public static class OperatorParameterInternalSelection {
		private String parameterName;

		public OperatorParameterInternalSelection() {
		}

		public OperatorParameterInternalSelection(String parameterName) {
			this.parameterName = parameterName;
		}

		public String getParameterName() {
			return parameterName;
		}

	}

	/**
	 * Every construction marks the parameter as required and registers the editor class with the
	 * property panel.
	 */
	public ParameterTypeParameterInternal(Element element) throws XMLException {
		super(element);
		setOptional(false);
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeParameterInternal.class, OperatorInternalParameterValueCellEditor.class);
	}

	public ParameterTypeParameterInternal(String key, String description) {
		super(key, description);
		setOptional(false);
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeParameterInternal.class, OperatorInternalParameterValueCellEditor.class);
	}
	public Object getDefaultValue() {
		return null;
	}

	public void setDefaultValue(Object defaultValue) {}

	@Override
	public String getRange() {
		return "values";
	}

	public boolean isNumerical() {
		return false;
	}

	protected void writeDefinitionToXML(Element typeElement) {

	}

	/**
	 * The stored value is the name itself. Renaming compares the whole value with
	 * oldParameterName, returning newParameterName on an exact match and the value unchanged
	 * otherwise.
	 */
	public String notifyOperatorRenaming(String oldParameterName, String newParameterName, String parameterValue) {
		OperatorParameterInternalSelection selection = new OperatorParameterInternalSelection(parameterValue);
		if (selection.getParameterName().equals(oldParameterName)) {
			selection.parameterName = newParameterName;
		}
		return transformOperatorValueSelection2String(selection);
	}



	public static String transformOperatorValueSelection2String(OperatorParameterInternalSelection selection) {
		// A null name maps to the empty string, which is also what the editor stores when nothing
		// is selected.
		return selection.getParameterName() != null ? selection.getParameterName() : "";
	}


}
