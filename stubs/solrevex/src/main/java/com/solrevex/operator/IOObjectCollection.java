// Stand-in for the SolreVex host core (not in this repository, served by no registry): a collection of IOObjects that is itself one.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.List;

public class IOObjectCollection<T extends IOObject> extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final List<T> objects = new ArrayList<>();

	public IOObjectCollection() {
	}

	public IOObjectCollection(List<T> objects) {
		this.objects.addAll(objects);
	}

	public List<T> getObjects() {
		return objects;
	}

	public void add(T object) {
		objects.add(object);
	}

	public int size() {
		return objects.size();
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("Collection of " + objects.size() + " objects");
		for (T object : objects) {
			result.append(System.lineSeparator()).append(object);
		}
		return result.toString();
	}
}
