// Stand-in for the SolreVex host core (not in this repository, served by no registry): the sizes of the studio's icons.
package com.solrevex.gui.tools;

public enum IconSize {
	SMALL(24), LARGE(32);

	private final int size;

	IconSize(int size) {
		this.size = size;
	}

	public int getSize() {
		return size;
	}
}
