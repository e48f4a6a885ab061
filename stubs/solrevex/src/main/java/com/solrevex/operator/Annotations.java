// Stand-in for the SolreVex host core (not in this repository, served by no registry): notes (key, value) kept with a data object.
package com.solrevex.operator;

import java.util.LinkedHashMap;

public class Annotations extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public static final String KEY_SOURCE = "Source";

	public String getAnnotation(String key) {
		return get(key);
	}

	public void setAnnotation(String key, String value) {
		put(key, value);
	}
}
