// Stand-in for the SolreVex host core (not in this repository, served by no registry): one rule that computes output meta data from input meta data.
package com.solrevex.operator.ports.metadata;

public interface MDTransformationRule {

	void transformMD();
}
