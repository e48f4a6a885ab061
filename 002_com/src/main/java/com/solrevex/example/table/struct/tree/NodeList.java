/*
 * A vector of KTreeNode values used both as a queue, where extract takes from the front, and as a
 * list walked by a resettable cursor.
 */
package com.solrevex.example.table.struct.tree;

import java.util.Vector;

public class NodeList extends Vector<KTreeNode> {

	int position;

	public NodeList() {
		this.position = 0;
	}

	public KTreeNode extract() {
		if (!isEmpty()) {
			return this.remove(0);
		}
		return null;
	}

	public KTreeNode get_next_elem() {
		if (this.size() > this.position) {
			this.position++;
			return this.get(this.position - 1);
		}
		return null;
	}

	public void reset() {
		this.position = 0;
	}

}
