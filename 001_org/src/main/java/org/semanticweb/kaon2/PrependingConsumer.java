/*
 * Collects callback objects into a shared list in reverse arrival order, so the last accepted
 * object ends up first.
 */
package org.semanticweb.kaon2;

import java.util.List;

/** Inserts accepted objects first in list. */

class PrependingConsumer implements Callback {
	final List ordering;
	final DirectedGraph graph;
	PrependingConsumer(DirectedGraph graph, List ordering) {
		this.graph= graph;
		this.ordering= ordering;
	}

	public void accept(Object object) {
		ordering.add(
			0, object
		);
	}
}
