// Stand-in for the SolreVex host core (not in this repository, served by no registry): what is known of a port's data before the run: its class.
package com.solrevex.operator.ports.metadata;

import java.io.Serializable;

import com.solrevex.example.ExampleSet;
import com.solrevex.operator.IOObject;

public class MetaData implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final Class<? extends IOObject> objectClass;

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
			return (MetaData) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return objectClass.getSimpleName();
	}
}
