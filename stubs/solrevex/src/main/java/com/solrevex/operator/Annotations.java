// Stand-in for the SolreVex host core (not in this repository, served by no registry): notes (key, value) kept with a data object.
package com.solrevex.operator;

import java.util.LinkedHashMap;

public class Annotations extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 1L;
}
