// Stand-in for the SolreVex host core (not in this repository, served by no registry): how the examples of a derived set relate to those of its source.
package com.solrevex.operator.ports.metadata;

public enum SetRelation {
	EQUAL, SUBSET, SUPERSET, UNKNOWN
}
