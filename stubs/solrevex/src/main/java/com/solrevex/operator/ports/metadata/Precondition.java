// Stand-in for the SolreVex host core (not in this repository, served by no registry): a check of an input port's meta data before the run.
package com.solrevex.operator.ports.metadata;

public interface Precondition {

	void check(MetaData metaData);
}
