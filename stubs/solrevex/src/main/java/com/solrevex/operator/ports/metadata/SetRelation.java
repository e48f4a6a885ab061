// Stand-in for the SolreVex host core (not in this repository, served by no registry): how sure meta data is of the set of attributes.
package com.solrevex.operator.ports.metadata;

public enum SetRelation {
	SUBSET, EQUAL, SUPERSET, UNKNOWN
}
