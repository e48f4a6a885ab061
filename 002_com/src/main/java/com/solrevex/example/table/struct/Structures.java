package com.solrevex.example.table.struct;

import com.solrevex.example.Example;
import com.solrevex.operator.IOObject;

import java.util.Collection;

/**
 * This interface represents a collection of structures. They are stored in a hashmap and are reachable via the id of the respective example (see example set).
 */
public interface Structures<T> extends IOObject {

	/**
	 * This is the indicator which attribute is the ID attribute
	 */
	String ID_ATTRIBUTE = "structID";

	/**
	 * This method realises the retrieval of data structures out of a collection of structures.
	 * 
	 * @param index
	 *            The index can be calculated from the desired example. Therefore, the id of the example is used. This cannot be just the
	 *            current index of the example set, as the index may change e.g. while manipulating the example set (shuffling etc.) and is
	 *            used as hashing value
	 * @return The T corresponding to the desired example
	 */
	T getStructure(int index);

	/**
	 * This method realises the retrieval of data structures out of a collection of structures for a given example.
	 * 
	 * @param e
	 *            The according example
	 * @return The T corresponding to the respective example
	 */
	T getStructureFor(Example e);
	
	/**
	 * This method returns the number of structures contained in this class.
	 * 
	 * @return Number of structures
	 */
	int size();
	
	/**
	 * Returns all identifiers.
	 */
	public Collection<Integer> getIdentifiers();

}
