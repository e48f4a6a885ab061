// Stand-in for the SolreVex host core (not in this repository, served by no registry): the results of a process run.
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IOContainer {

	private final List<IOObject> objects;

	public IOContainer(IOObject... objects) {
		this.objects = new ArrayList<>(Arrays.asList(objects));
	}

	public IOContainer(List<IOObject> objects) {
		this.objects = new ArrayList<>(objects);
	}

	public int size() {
		return objects.size();
	}

	public IOObject getElementAt(int index) {
		return objects.get(index);
	}

	/** The first object of the class. */
	public <T extends IOObject> T get(Class<T> objectClass) throws MissingIOObjectException {
		for (IOObject object : objects) {
			if (objectClass.isInstance(object)) {
				return objectClass.cast(object);
			}
		}
		throw new MissingIOObjectException(objectClass);
	}

	public List<IOObject> asList() {
		return objects;
	}
}
