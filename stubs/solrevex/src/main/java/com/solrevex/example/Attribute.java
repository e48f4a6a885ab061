// Stand-in for the SolreVex host core (not in this repository, served by no registry): a column: name, value type, nominal mapping and its index in the table.
package com.solrevex.example;

import java.io.Serializable;

import com.solrevex.example.table.DataRow;
import com.solrevex.example.table.NominalMapping;
import com.solrevex.tools.Ontology;

public class Attribute implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private String name;
	private final int valueType;
	private int tableIndex = -1;
	private NominalMapping mapping;
	private double defaultValue = 0.0d;

	public Attribute(String name, int valueType, NominalMapping mapping) {
		this.name = name;
		this.valueType = valueType;
		this.mapping = mapping;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** How the attribute was made; for a plain column, its name. */
	public String getConstruction() {
		return name;
	}

	/** Every attribute of the stand-in is a single value. */
	public int getBlockType() {
		return Ontology.SINGLE_VALUE;
	}

	public int getValueType() {
		return valueType;
	}

	public boolean isNominal() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NOMINAL);
	}

	public boolean isNumerical() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.NUMERICAL);
	}

	public boolean isDateTime() {
		return Ontology.ATTRIBUTE_VALUE_TYPE.isA(valueType, Ontology.DATE_TIME);
	}

	public NominalMapping getMapping() {
		return mapping;
	}

	public void setMapping(NominalMapping mapping) {
		this.mapping = mapping;
	}

	/** The value of rows that don't hold one (sparse rows). */
	public double getDefault() {
		return defaultValue;
	}

	public void setDefault(double defaultValue) {
		this.defaultValue = defaultValue;
	}

	public int getTableIndex() {
		return tableIndex;
	}

	public void setTableIndex(int tableIndex) {
		this.tableIndex = tableIndex;
	}

	public double getValue(DataRow row) {
		return row.get(tableIndex, Double.NaN);
	}

	public void setValue(DataRow row, double value) {
		row.set(tableIndex, value);
	}

	/** A copy that shares the column and the mapping. */
	@Override
	public Attribute clone() {
		try {
			return (Attribute) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
