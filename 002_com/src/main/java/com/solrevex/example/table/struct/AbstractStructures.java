package com.solrevex.example.table.struct;

import com.solrevex.example.Example;
import com.solrevex.operator.AbstractIOObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This is an abstract class for representing a collection of structures. The structures are stored in a hashmap and are reachable via the id of the respective example (see example set).
 */
public abstract class AbstractStructures<T> extends AbstractIOObject implements Structures<T> {
	
	private static final long serialVersionUID = -91026722397291520L;
	
	/**
	 * Encapsulated Hashmap
	 * @see HashMap
	 */
	Map<Integer, T> structs = new HashMap<Integer, T>();
	

	/**
	 * @see com.solrevex.example.table.struct.Structures#getStructure(int)
	 */
	public T getStructure(int index) {
		// Returns null when nothing is stored under the index.
		return structs.get(index);
	}

	/**
	 * @see com.solrevex.example.table.struct.Structures#getStructureFor(com.solrevex.example.Example)
	 */
	public T getStructureFor(Example example) {
		// The id is truncated to int, so ids 3.2 and 3.7 both look up key 3. Structures must be
		// added under that truncated value.
		int index = (int) example.getId();
		return getStructure(index);
	}
	

	/**
	 * @see com.solrevex.example.table.struct.Structures#size()
	 */
	public int size() {
		return structs.size();
	}

	/**
	 * Stores the structure under the given index, replacing any structure already stored there.
	 */
	public void add(T struct, int index) {
		if (structs.containsKey(index))
			structs.remove(index);
		structs.put(index,struct);
	}


	public Collection<Integer> getIdentifiers() {
		// This is the map's live key set, so removing an id through it also removes its structure.
		return structs.keySet();
	}
}
