package com.solrevex.example.table;

/**
 * Creates the attributes whose values are objects (value type 12): the example holds the index of
 * the object in the attribute's ObjectMapping.
 */
public class AttributeObjectFactory {

	public static final int OBJECT = 12;

	public static ObjectAttribute<Object> createAttribute(String name, int valueType) {
		return new ObjectAttribute<Object>(name, valueType);
	}
}
