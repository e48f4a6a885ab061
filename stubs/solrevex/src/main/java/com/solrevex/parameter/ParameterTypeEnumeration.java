// Stand-in for the SolreVex host core (not in this repository, served by no registry): a list of values of one type, stored as "v1,v2" with '%', ',' and '=' escaped.
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

public class ParameterTypeEnumeration extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final ParameterType valueType;

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType) {
		super(key, description);
		this.valueType = valueType;
	}

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType, boolean expert) {
		this(key, description, valueType);
		setExpert(expert);
	}

	public ParameterType getValueType() {
		return valueType;
	}

	public static String transformEnumeration2String(List<String> values) {
		StringBuilder result = new StringBuilder();
		for (String value : values) {
			if (result.length() > 0) {
				result.append(',');
			}
			result.append(ParameterTypeList.escape(value));
		}
		return result.toString();
	}

	public static String[] transformString2Enumeration(String text) {
		List<String> result = new ArrayList<>();
		if (text != null && !text.isEmpty()) {
			for (String value : text.split(",", -1)) {
				result.add(ParameterTypeList.unescape(value));
			}
		}
		return result.toArray(new String[0]);
	}
}
