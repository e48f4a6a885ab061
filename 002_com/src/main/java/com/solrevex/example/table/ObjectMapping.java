package com.solrevex.example.table;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * The mapping of an object attribute: each stored object gets its own index, and an example holds
 * that index. Clones of the attribute share one mapping (see ObjectAttribute).
 */
public class ObjectMapping extends NominalMapping {

	private static final long serialVersionUID = 1L;

	private final List<Object> objects = new ArrayList<Object>();

	private final IdentityHashMap<Object, Integer> indices = new IdentityHashMap<Object, Integer>();

	/** The index of the object; an object not yet mapped is added. */
	public int mapString(Object object) {
		if (object == null) {
			return -1;
		}
		Integer index = indices.get(object);
		if (index == null) {
			index = objects.size();
			objects.add(object);
			indices.put(object, index);
		}
		return index;
	}

	@Override
	public int mapString(String value) {
		int index = getIndex(value);
		return index >= 0 ? index : mapString((Object) value);
	}

	public Object mapObjectIndex(int index) {
		return index >= 0 && index < objects.size() ? objects.get(index) : null;
	}

	@Override
	public String mapIndex(int index) {
		Object object = mapObjectIndex(index);
		return object == null ? null : object.toString();
	}

	@Override
	public int getIndex(String value) {
		for (int i = 0; i < objects.size(); i++) {
			if (objects.get(i).toString().equals(value)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public List<String> getValues() {
		List<String> values = new ArrayList<String>();
		for (Object object : objects) {
			values.add(object.toString());
		}
		return values;
	}

	@Override
	public int size() {
		return objects.size();
	}

	@Override
	public ObjectMapping clone() {
		return this;
	}
}
