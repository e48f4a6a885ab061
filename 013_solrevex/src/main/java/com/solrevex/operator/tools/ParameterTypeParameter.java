/*
 * Parameter type whose value names a target operator and one of its values or parameters, encoded
 * as one string of three dot-separated parts: the operator name, the word value or parameter, and
 * the name. transformOperatorValueSelection2String writes that form and
 * transformString2OperatorValueSelection reads it back, escaping dots and backslashes inside names
 * so they are not taken as separators. notifyOperatorRenaming uses both methods to rewrite a
 * stored value when an operator is renamed.
 */
package com.solrevex.operator.tools;

import com.solrevex.gui.properties.PropertyPanel;
import com.solrevex.parameter.ParameterTypeSingle;
import com.solrevex.tools.XMLException;

import org.w3c.dom.Element;

public class ParameterTypeParameter extends ParameterTypeSingle {

	private static final long serialVersionUID = -5863628921324775010L;
	
	/**
	 * Holds one decoded value. The third part is kept in a single field, and the flag decides
	 * whether getValueName or getParameterName returns it; the other getter returns null.
	 */
	public static class OperatorParameterSelection {
		private   String operatorName; 
		private 	String valueParameterName;
		private boolean isValue;
		public OperatorParameterSelection() {
		}
		public OperatorParameterSelection(String operatorName, boolean isValue, String valueOrParameterName) {
			this.operatorName = operatorName;
			this.valueParameterName = valueOrParameterName;
			this.isValue = isValue;
			
		}
		public String getOperator() {
			return operatorName;
		}
		public String getParameterName() {
			if (!isValue)
				return valueParameterName;
			else
				return null;
		}
		public String getValueName() {
			if (isValue)
				return valueParameterName;
			else
				return null;
		}
		public boolean isValue() {
			return this.isValue;
		}
		
	}


	private static final String ESCAPE_CHAR = "\\";
	private static final String ESCAPE_CHAR_REGEX = "\\\\";
	private static final String SEPERATOR_CHAR_REGEX = "\\.";
	private static final String SEPERATOR_CHAR = ".";


	/**
	 * Both constructors mark the parameter as required and register the matching cell editor with
	 * the property panel each time an instance is built.
	 */
	public ParameterTypeParameter(Element element) throws XMLException {
		super(element);
		setOptional(false);
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeParameter.class, OperatorParameterValueCellEditor.class);
	}

	public ParameterTypeParameter(String key, String description) {
		super(key, description);
		setOptional(false);
		PropertyPanel.registerPropertyValueCellEditor(ParameterTypeParameter.class, OperatorParameterValueCellEditor.class);
	}
	/**
	 * setDefaultValue ignores its argument, so this type never reports a default.
	 */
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

	/*
	 * 	OperatorName.value.ValueName VALUE THE PARAMETER
	 *  OperatorName.parameter.ParameterName VALUE THE PARAMETER
	 *  Escaping:
	 *  Der . muss escaped werden und jeder \ am Ende vor dem Punkt und im gesamten Wert muss ebenfalls escaped werden. 
	 */
	public String notifyOperatorRenaming(String oldOperatorName, String newOperatorName, String parameterValue) {
		// A value that does not split into three parts is returned unchanged. Any other value is
		// re-encoded, even when its operator differs from oldOperatorName.
		OperatorParameterSelection selection = transformString2OperatorValueSelection(parameterValue);
		if (selection == null)
			return parameterValue;
		else {
			if (selection.getOperator().equals(oldOperatorName)) {
				selection.operatorName = newOperatorName;
			}
			return transformOperatorValueSelection2String(selection);
		}
	}

	public static OperatorParameterSelection transformString2OperatorValueSelection(String parameterValue) {
		// Splits at each dot not directly preceded by a backslash, and the limit of -1 keeps
		// trailing empty parts. unescape then turns each backslash-dot into a dot and each double
		// backslash into one. Example: a\.b.value.x gives a\.b, value and x, which decode to
		// operator a.b and value name x.
		String[] unescaped = parameterValue.split("(?<=[^\\\\])\\.", -1);
		for (int i = 0; i < unescaped.length; i++) {
			unescaped[i] = unescape(unescaped[i]);
		}

		OperatorParameterSelection selection = new OperatorParameterSelection();
		if (unescaped.length == 3) {
			selection.operatorName = unescaped[0];
			selection.valueParameterName = unescaped[2];
			// Any middle part other than the exact word value is read as parameter.
			selection.isValue = unescaped[1].equals("value");
		} else  {
			return null;
		}
		return selection;
	}

	private static String unescape(String escapedString) {
		escapedString = escapedString.replace(SEPERATOR_CHAR_REGEX, SEPERATOR_CHAR);
		escapedString = escapedString.replace(ESCAPE_CHAR_REGEX, ESCAPE_CHAR);
		return escapedString;
	}



	public static String transformOperatorValueSelection2String(OperatorParameterSelection selection) {
		// Backslashes are doubled before dots are escaped; in the reverse order, the backslash
		// added before each dot would itself be doubled. A null operator or name becomes an empty
		// part, so a default-constructed selection encodes as .parameter.
		String operator = selection.operatorName != null ? selection.getOperator().replace(ESCAPE_CHAR, ESCAPE_CHAR_REGEX) : "";
		operator = operator.replace(SEPERATOR_CHAR, SEPERATOR_CHAR_REGEX);
		String value = selection.valueParameterName != null ? selection.valueParameterName.replace(ESCAPE_CHAR, ESCAPE_CHAR_REGEX) : "";
		value = value.replace(SEPERATOR_CHAR, SEPERATOR_CHAR_REGEX);
		return operator + SEPERATOR_CHAR  + (selection.isValue ? "value" : "parameter") + SEPERATOR_CHAR + value;
	}


}
