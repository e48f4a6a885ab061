// Stand-in for the SolreVex host core (not in this repository, served by no registry): the assignment of each row of an example set to one of n subsets, and which subsets are selected.
package com.solrevex.example.set;

import java.io.Serializable;

public class Partition implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private final int[] elements;
	private final boolean[] selected;
	private int[] mapping;

	/** elements[i] is the subset of row i. */
	public Partition(int[] elements, int numberOfPartitions) {
		this.elements = elements.clone();
		this.selected = new boolean[numberOfPartitions];
		this.mapping = new int[0];
	}

	/** The subset of each row. */
	public int[] getElements() {
		return elements.clone();
	}

	public int getNumberOfSubsets() {
		return selected.length;
	}

	public void clearSelection() {
		java.util.Arrays.fill(selected, false);
		update();
	}

	public void selectSubset(int index) {
		selected[index] = true;
		update();
	}

	public void deselectSubset(int index) {
		selected[index] = false;
		update();
	}

	public void invertSelection() {
		for (int i = 0; i < selected.length; i++) {
			selected[i] = !selected[i];
		}
		update();
	}

	/** The number of selected rows. */
	public int getSelectionSize() {
		return mapping.length;
	}

	/** The row of the parent set shown at the index of the selection. */
	public int mapIndex(int index) {
		return mapping[index];
	}

	private void update() {
		int count = 0;
		for (int element : elements) {
			if (element >= 0 && element < selected.length && selected[element]) {
				count++;
			}
		}
		mapping = new int[count];
		int next = 0;
		for (int i = 0; i < elements.length; i++) {
			int element = elements[i];
			if (element >= 0 && element < selected.length && selected[element]) {
				mapping[next++] = i;
			}
		}
	}

	@Override
	public Partition clone() {
		Partition clone = new Partition(elements, selected.length);
		System.arraycopy(selected, 0, clone.selected, 0, selected.length);
		clone.update();
		return clone;
	}
}
