// Stand-in for the SolreVex host core (not in this repository, served by no registry): the mapping of a nominal attribute with any number of values.
package com.solrevex.example.table;

public class PolynominalMapping extends NominalMapping {

	private static final long serialVersionUID = 1L;
}
