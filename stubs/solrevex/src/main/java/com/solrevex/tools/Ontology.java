// Stand-in for the SolreVex host core (not in this repository, served by no registry): the value types of attributes and their hierarchy.
package com.solrevex.tools;

/**
 * Keeps each type's parent index; isA climbs parents until it meets the target or leaves the table
 * at -1, e.g. INTEGER 3 to NUMERICAL 2 to ATTRIBUTE_VALUE 0 to -1.
 */
public class Ontology {

	public static final int VALUE_TYPE = 0;
	public static final int ATTRIBUTE_VALUE = 0;
	public static final int NOMINAL = 1;
	public static final int NUMERICAL = 2;
	public static final int INTEGER = 3;
	public static final int REAL = 4;
	public static final int STRING = 5;
	public static final int BINOMINAL = 6;
	public static final int POLYNOMINAL = 7;
	public static final int FILE_PATH = 8;
	public static final int DATE_TIME = 9;
	public static final int DATE = 10;
	public static final int TIME = 11;

	public static final String[] VALUE_TYPE_NAMES = { "attribute_value", "nominal", "numeric", "integer", "real", "text",
			"binominal", "polynominal", "file_path", "date_time", "date", "time" };

	public static final Ontology ATTRIBUTE_VALUE_TYPE = new Ontology(
			new int[] { -1, ATTRIBUTE_VALUE, ATTRIBUTE_VALUE, NUMERICAL, NUMERICAL, NOMINAL, NOMINAL, NOMINAL, NOMINAL,
					ATTRIBUTE_VALUE, DATE_TIME, DATE_TIME },
			VALUE_TYPE_NAMES);

	public static final int SINGLE_VALUE = 1;

	public static final Ontology ATTRIBUTE_BLOCK_TYPE = new Ontology(new int[] { -1, 0 },
			new String[] { "attribute_block", "single_value" });

	private final int[] parents;
	private final String[] names;

	private Ontology(int[] parents, String[] names) {
		this.parents = parents;
		this.names = names;
	}

	/** Whether the type is the given one or lies below it. */
	public boolean isA(int child, int parent) {
		while (child >= 0 && child < parents.length) {
			if (child == parent) {
				return true;
			}
			child = parents[child];
		}
		return false;
	}

	public String mapIndex(int index) {
		return index >= 0 && index < names.length ? names[index] : null;
	}

	public int mapName(String name) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
