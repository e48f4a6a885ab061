// Stand-in for the SolreVex host core (not in this repository, served by no registry): the meta data of a collection: that of its elements.
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.IOObjectCollection;

public class CollectionMetaData extends MetaData {

	private static final long serialVersionUID = 1L;

	private final MetaData elementMetaData;

	public CollectionMetaData(MetaData elementMetaData) {
		super(IOObjectCollection.class);
		this.elementMetaData = elementMetaData;
	}

	/** The meta data of the elements, of the innermost elements for nested collections. */
	public MetaData getElementMetaDataRecursive() {
		return elementMetaData instanceof CollectionMetaData
				? ((CollectionMetaData) elementMetaData).getElementMetaDataRecursive() : elementMetaData;
	}

	public MetaData getElementMetaData() {
		return elementMetaData;
	}
}
