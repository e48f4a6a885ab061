// Stand-in for the SolreVex host core (not in this repository, served by no registry): what is known of a port's data before the run: its class.
package com.solrevex.operator.ports.metadata;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;

public class MetaData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final Class<? extends IOObject> objectClass;
	private Map<String, Object> keyValueMap = new HashMap<>();

	public MetaData() {
		this(IOObject.class);
	}

	public MetaData(Class<? extends IOObject> objectClass) {
		this.objectClass = objectClass;
	}

	public Class<? extends IOObject> getObjectClass() {
		return objectClass;
	}

	/** The meta data of a real object: an ExampleSet's tells its attributes. */
	public static MetaData forIOObject(IOObject object) {
		if (object instanceof ExampleSet) {
			return new ExampleSetMetaData((ExampleSet) object);
		}
		return new MetaData(object.getClass());
	}

	@Override
	public MetaData clone() {
		try {
			MetaData clone = (MetaData) super.clone();
			clone.keyValueMap = new HashMap<>(keyValueMap);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return objectClass.getSimpleName();
	}

	/** Stores a further fact about the object under a key. */
	public void putMetaData(String key, Object value) {
		keyValueMap.put(key, value);
	}

	public Object getMetaData(String key) {
		return keyValueMap.get(key);
	}
}
