// Stand-in for the SolreVex host core (not in this repository, served by no registry): a list of key/value pairs, stored as "k1=v1,k2=v2" with '%', ',' and '=' escaped.
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

public class ParameterTypeList extends ParameterTypeSingle {

	private static final long serialVersionUID = 1L;

	private final ParameterType keyType;
	private final ParameterType valueType;

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType) {
		super(key, description);
		this.keyType = keyType;
		this.valueType = valueType;
		setDefaultValue(new ArrayList<String[]>());
	}

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType,
			boolean expert) {
		this(key, description, keyType, valueType);
		setExpert(expert);
	}

	public ParameterType getKeyType() {
		return keyType;
	}

	public ParameterType getValueType() {
		return valueType;
	}

	@SuppressWarnings("unchecked")
	@Override
	public String toString(Object value) {
		return value instanceof List ? transformList2String((List<String[]>) value) : super.toString(value);
	}

	public static String transformList2String(List<String[]> list) {
		StringBuilder result = new StringBuilder();
		for (String[] pair : list) {
			if (result.length() > 0) {
				result.append(',');
			}
			result.append(escape(pair[0])).append('=').append(escape(pair[1]));
		}
		return result.toString();
	}

	public static List<String[]> transformString2List(String text) {
		List<String[]> result = new ArrayList<>();
		if (text == null || text.isEmpty()) {
			return result;
		}
		for (String entry : text.split(",", -1)) {
			String[] pair = entry.split("=", 2);
			result.add(new String[] { unescape(pair[0]), pair.length > 1 ? unescape(pair[1]) : "" });
		}
		return result;
	}

	static String escape(String text) {
		return text == null ? "" : text.replace("%", "%25").replace(",", "%2C").replace("=", "%3D");
	}

	static String unescape(String text) {
		return text.replace("%3D", "=").replace("%2C", ",").replace("%25", "%");
	}
}
