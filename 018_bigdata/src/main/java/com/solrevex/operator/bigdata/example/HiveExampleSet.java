package com.solrevex.operator.bigdata.example;

import com.solrevex.example.Attributes;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.example.table.ExampleTable;

/**
 * An example set read from a Hive table: the rows of the query that read it, the table's name
 * (its folder in the Hive warehouse) and that query.
 */
public class HiveExampleSet extends SimpleExampleSet {

	private static final long serialVersionUID = 1L;

	private final String hdfsFileName;
	private final String originalHql;

	public HiveExampleSet(ExampleTable table, Attributes attributes, String hdfsFileName, String originalHql) {
		super(table, attributes);
		this.hdfsFileName = hdfsFileName;
		this.originalHql = originalHql;
	}

	/** the Hive table the set was read from */
	public String getHdfsFileName() {
		return hdfsFileName;
	}

	/** the HiveQL query that read the set */
	public String getOriginalHql() {
		return originalHql;
	}

	@Override
	public String toString() {
		return "Hive table " + hdfsFileName + " (" + originalHql + "): " + super.toString();
	}
}
