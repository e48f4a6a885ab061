// Stand-in for the SolreVex host core (not in this repository, served by no registry): a table of rows held in memory.
package com.solrevex.example.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.solrevex.example.Attribute;
import com.solrevex.example.Attributes;
import com.solrevex.example.ExampleSet;
import com.solrevex.example.set.SimpleExampleSet;
import com.solrevex.operator.OperatorException;

public class MemoryExampleTable implements ExampleTable {

	private final List<Attribute> attributes = new ArrayList<>();
	private final List<DataRow> rows = new ArrayList<>();

	public MemoryExampleTable(List<Attribute> attributes) {
		for (Attribute attribute : attributes) {
			addAttribute(attribute);
		}
	}

	public MemoryExampleTable(Attribute... attributes) {
		this(Arrays.asList(attributes));
	}

	@Override
	public int addAttribute(Attribute attribute) {
		attribute.setTableIndex(attributes.size());
		attributes.add(attribute);
		for (DataRow row : rows) {
			row.ensureNumberOfColumns(attributes.size());
		}
		return attribute.getTableIndex();
	}

	public void addDataRow(DataRow row) {
		row.ensureNumberOfColumns(attributes.size());
		rows.add(row);
	}

	@Override
	public int size() {
		return rows.size();
	}

	@Override
	public DataRow getDataRow(int index) {
		return rows.get(index);
	}

	@Override
	public Attribute[] getAttributes() {
		return attributes.toArray(new Attribute[0]);
	}

	@Override
	public Attribute getAttribute(int index) {
		return attributes.get(index);
	}

	public Attribute findAttribute(String name) throws OperatorException {
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		throw new OperatorException("No attribute '" + name + "' in the table.");
	}

	public boolean removeDataRow(int index) {
		rows.remove(index);
		return true;
	}

	public void clear() {
		rows.clear();
	}

	public int getAttributeCount() {
		return attributes.size();
	}

	/** All attributes regular, no label. */
	public ExampleSet createExampleSet() {
		return createExampleSet((Attribute) null);
	}

	public ExampleSet createExampleSet(Attribute label) {
		Attributes roles = new Attributes();
		for (Attribute attribute : attributes) {
			if (attribute == label) {
				roles.setLabel(attribute);
			} else {
				roles.addRegular(attribute);
			}
		}
		return new SimpleExampleSet(this, roles);
	}

	public ExampleSet createExampleSet(Attribute label, Attribute weight, Attribute id) {
		Map<Attribute, String> roles = new LinkedHashMap<>();
		roles.put(label, Attributes.LABEL_NAME);
		roles.put(weight, Attributes.WEIGHT_NAME);
		roles.put(id, Attributes.ID_NAME);
		roles.remove(null);
		return createExampleSet(roles);
	}

	/** The attributes named in the map get its special role, the others are regular. */
	public ExampleSet createExampleSet(Map<Attribute, String> specialAttributes) {
		Attributes roles = new Attributes();
		for (Attribute attribute : attributes) {
			String role = specialAttributes.get(attribute);
			if (role == null) {
				roles.addRegular(attribute);
			} else {
				roles.setSpecialAttribute(attribute, role);
			}
		}
		return new SimpleExampleSet(this, roles);
	}
}
