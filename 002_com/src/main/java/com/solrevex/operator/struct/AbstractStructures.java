package com.solrevex.operator.struct;

import com.solrevex.example.Example;
import com.solrevex.example.table.struct.Structures;
import com.solrevex.operator.AbstractIOObject;
import com.solrevex.operator.struct.tree.visualization.TreeVisualizer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract implementation of structures.
 * 
 * @param <T>
 *            Structure for all token of all examples
 */
public abstract class AbstractStructures<T> extends AbstractIOObject implements Structures<T> {
	
	/** Automatically generated serial version ID */
	private static final long serialVersionUID = -91026722397291520L;

	/** Map mapping example numbers to the structures */
	Map<Integer, T> structs = new HashMap<Integer, T>();

	/** Tree Visualizer (if the structures are trees) */
	private TreeVisualizer tVisualizer;

	public T getStructure(int i) {
		// Null when no structure was added under this number.
		return structs.get(i);
	}

	public T getStructureFor(Example e) {
		// The example id is truncated to int, so it must match the number the structure was added
		// under.
		int id = (int) e.getId();
		return getStructure(id);
	}

	public int size() {
		return structs.size();
	}

	/**
	 * Keeps at most one structure per example number; a later add replaces the earlier one.
	 */
	public void add(T tree, int example_number) {
		if (structs.containsKey(example_number)){
		   structs.remove(example_number);
		}
		structs.put(example_number, tree);
	}

	public Collection<Integer> getIdentifiers() {
		// This is the map's live key view, with no set order; removing keys through it removes the
		// structures.
		return structs.keySet();
	}

	/**
	 * @return The tree visualizer of the trees
	 */
	public TreeVisualizer getVisualizer() {
		return tVisualizer;
	}

	/**
	 * Sets the tree visualizer.
	 * 
	 * @param v
	 *            The tree visualizer of the trees
	 */
	public void setVisualizer(TreeVisualizer v) {
		this.tVisualizer = v;
	}

}
