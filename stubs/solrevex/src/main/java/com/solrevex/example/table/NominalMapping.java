// Stand-in for the SolreVex host core (not in this repository, served by no registry): the strings of a nominal attribute and their indices.
package com.solrevex.example.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NominalMapping implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private ArrayList<String> values = new ArrayList<>();
	private HashMap<String, Integer> indices = new HashMap<>();

	/** The index of the string; an unknown string is added. */
	public int mapString(String value) {
		if (value == null) {
			return -1;
		}
		Integer index = indices.get(value);
		if (index == null) {
			index = values.size();
			values.add(value);
			indices.put(value, index);
		}
		return index;
	}

	/** The index of the string, or -1 when it is not mapped. */
	public int getIndex(String value) {
		Integer index = indices.get(value);
		return index == null ? -1 : index;
	}

	public String mapIndex(int index) {
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	public void setMapping(String value, int index) {
		while (values.size() <= index) {
			values.add(null);
		}
		String old = values.get(index);
		if (old != null) {
			indices.remove(old);
		}
		values.set(index, value);
		indices.put(value, index);
	}

	public List<String> getValues() {
		return values;
	}

	public int size() {
		return values.size();
	}

	/** For two values: the second mapped one is positive. */
	public int getPositiveIndex() {
		return 1;
	}

	public String getPositiveString() {
		return mapIndex(getPositiveIndex());
	}

	public int getNegativeIndex() {
		return 0;
	}

	public String getNegativeString() {
		return mapIndex(getNegativeIndex());
	}

	@SuppressWarnings("unchecked")
	@Override
	public NominalMapping clone() {
		try {
			NominalMapping clone = (NominalMapping) super.clone();
			clone.values = (ArrayList<String>) values.clone();
			clone.indices = (HashMap<String, Integer>) indices.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
