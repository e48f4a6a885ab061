// Stand-in for the SolreVex host core (not in this repository, served by no registry): the sparse data formats: where the label stands in a line of index:value pairs.
package com.solrevex.example.table;

public class SparseFormatDataRowReader {

	/** xy: label last; yx: label first; prefix: label as "l:value"; no_label: none. */
	public static final String[] FORMAT_NAMES = { "xy", "yx", "prefix", "no_label" };

	public static final int FORMAT_XY = 0;
	public static final int FORMAT_YX = 1;
	public static final int FORMAT_PREFIX = 2;
	public static final int FORMAT_NO_LABEL = 3;
}
