// Stand-in for the SolreVex host core (not in this repository, served by no registry): an example set over a table, optionally through a row mapping.
package com.solrevex.example.set;

import java.util.Iterator;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.Example;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.table.ExampleTable;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ResultObjectAdapter;

public class SimpleExampleSet extends ResultObjectAdapter implements ExampleSet {

	private static final long serialVersionUID = 1L;

	private final ExampleTable table;
	private final Attributes attributes;
	private final int[] mapping;

	public SimpleExampleSet(ExampleTable table, Attributes attributes) {
		this(table, attributes, null);
	}

	/** All attributes of the table regular. */
	public SimpleExampleSet(ExampleTable table) {
		this(table, regular(table), null);
	}

	private static Attributes regular(ExampleTable table) {
		Attributes attributes = new Attributes();
		for (Attribute attribute : table.getAttributes()) {
			attributes.addRegular(attribute);
		}
		return attributes;
	}

	/** mapping: the table rows this set shows, in order, duplicates kept; null for all rows. */
	public SimpleExampleSet(ExampleTable table, Attributes attributes, int[] mapping) {
		this.table = table;
		this.attributes = attributes;
		this.mapping = mapping;
	}

	@Override
	public Attributes getAttributes() {
		return attributes;
	}

	@Override
	public ExampleTable getExampleTable() {
		return table;
	}

	@Override
	public int size() {
		return mapping == null ? table.size() : mapping.length;
	}

	/** The table row of the example at the index. */
	public int getTableRow(int index) {
		return mapping == null ? index : mapping[index];
	}

	@Override
	public Example getExample(int index) {
		return new Example(table.getDataRow(mapping == null ? index : mapping[index]), this);
	}

	/** Shares the rows; the attribute roles are independent. */
	@Override
	public IOObject copy() {
		return new SimpleExampleSet(table, attributes.clone(), mapping);
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public String toString() {
		return describe(this);
	}

	/** The counts and special roles of an example set (MappedExampleSet shares it). */
	static String describe(ExampleSet set) {
		Attributes attributes = set.getAttributes();
		StringBuilder special = new StringBuilder();
		Iterator<com.solrevex.example.AttributeRole> roles = attributes.specialAttributes();
		while (roles.hasNext()) {
			com.solrevex.example.AttributeRole role = roles.next();
			special.append(special.length() > 0 ? ", " : "").append(role.getSpecialName()).append('=')
					.append(role.getAttribute().getName());
		}
		return "ExampleSet (" + set.size() + " examples, " + attributes.size() + " regular attributes"
				+ (special.length() > 0 ? ", special: " + special : "") + ")";
	}

	@Override
	public String toResultString() {
		return resultText(this);
	}

	/** The set's text, a header line of the attribute names, then one line a row (MappedExampleSet shares it). */
	static String resultText(ExampleSet set) {
		StringBuilder result = new StringBuilder(set.toString());
		StringBuilder header = new StringBuilder();
		Iterator<Attribute> all = set.getAttributes().allAttributes();
		while (all.hasNext()) {
			header.append(header.length() > 0 ? "\t" : "").append(all.next().getName());
		}
		result.append(System.lineSeparator()).append(header);
		for (Example example : set) {
			result.append(System.lineSeparator()).append(example);
		}
		return result.toString();
	}
}
