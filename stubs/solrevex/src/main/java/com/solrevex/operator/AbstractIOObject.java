// Stand-in for the SolreVex host core (not in this repository, served by no registry): the base of plain data objects that ports hand on.
package com.solrevex.operator;

public abstract class AbstractIOObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;
}
